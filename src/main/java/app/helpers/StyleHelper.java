/*
 * Static shortcuts that style a LevAlertDialog with a Long colour, narrowed to its low 32 bits as
 * an ARGB int.
 */
package app.helpers;

public final class StyleHelper
    {
    public static void applyStyle(final Long backgroundColor, final LevAlertDialog dialog)
        {
        dialog.applyStyle(backgroundColor.intValue());
        }

    public static void styleDialog(final Long backgroundColor, final LevAlertDialog dialog)
        {
        applyStyle(backgroundColor, dialog);
        }
    }
