/*
 * Empty final class: it declares no fields, constructors or methods.
 */
package app.placeholder;

public final class PlaceholderOne
{
}
