package uk.ac.dorsator.library.horizon.internal;

import static uk.ac.dorsator.library.commons.XPaths.compile;

import javax.xml.xpath.XPathExpression;

/**
 * Internal class for storing constants for use within the horizon sub-package.
 */
final class HorizonConstants {

    /** When this returns true, the authentication was successful. */
    public static final XPathExpression AUTH_SUCCESS_PATH =
            compile("/*/security/auth[text()='true']");

    /**
     * Holds only constants; the private constructor stops instances being made.
     */
    private HorizonConstants() { }
}
