package com.valbevan.fusionreactor.plugin.template.page.controls;

import com.valbevan.fusionreactor.plugin.template.json.IJson;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * A control shown on a page or section: a button, toggle, search box or form field.
 * <p>
 * A control may carry an event function: the name of a client-side function called, with the given arguments,
 * when the control is used (clicked, changed); without one a button with a URL is a plain link. A confirmation
 * text asks the user before the event runs.
 */
public interface IControl extends IJson {

    /**
     * Icons a control can show. toString() gives the CSS class of the icon, so the value can be written into
     * markup directly, e.g. {@code "<i class='" + Icon.stop + "'></i>"}.
     */
    public enum Icon {
        remove("icon-remove"),
        trash("icon-trash"),
        stop("icon-stop"),
        play("icon-play"),
        pause("icon-pause"),
        log("icon-list-alt"),
        edit("icon-edit"),
        check("icon-check"),
        uncheck("icon-check-empty"),
        reload("icon-refresh"),
        arrowUp("icon-arrow-up"),
        arrowDown("icon-arrow-down"),
        alignLeft("icon-align-left"),
        read("icon-eye-open"),
        lock("icon-lock"),
        copy("icon-copy"),
        clock("icon-time"),
        sitemap("icon-sitemap"),
        settings("icon-cog"),
        search("icon-search"),
        list("icon-list"),
        info("icon-info-sign"),
        graph("icon-bar-chart"),
        fork("icon-code-fork"),
        bug("icon-bug"),
        home("icon-home");

        private final String cssClass;

        Icon(String cssClass) {
            this.cssClass = cssClass;
        }

        public String getCssClass() {
            return cssClass;
        }

        @Override
        public String toString() {
            return cssClass;
        }
    }

    /**
     * Checks a form field's value must pass. Every check except {@link #isRequired} accepts an empty value, so a
     * field that may be left empty just leaves out isRequired. The name is written to the page, where the same
     * check runs before the form is sent; {@link #validate(String)} runs it on the server.
     */
    public enum Validation {
        /** A value must be given (not only white space). */
        isRequired,
        /** A whole number of zero or more. */
        isPositiveInteger,
        /** A number other than zero. */
        isNotZero,
        /** Not only white space. */
        isNotWhiteSpace,
        /** One or more e-mail addresses, separated by "," or ";". */
        isEmail,
        /** A TCP port, 1 to 65535. */
        isPort,
        /** Does not start with white space. */
        doesNotBeginWithWhiteSpace,
        /** An absolute URL. */
        isUrl,
        /** Package names (may end in ".*"), separated by commas or new lines. */
        isPackageList,
        /** Not the reserved name "FRAM". */
        isNotFRAM,
        /** Whole numbers and ranges such as "1,5-10", separated by commas. */
        isIntegerRangeList,
        /** A host name or an IPv4/IPv6 address. */
        isComputerNameOrIp,
        /** From 1 to 200 characters long. */
        isBetween1and200,
        /** Letters, digits, space, "_", "-" and "." only. */
        isBasicString;

        private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");
        private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
        private static final Pattern PACKAGE = Pattern.compile("[\\p{L}_$][\\p{L}\\p{N}_$]*(\\.[\\p{L}_$][\\p{L}\\p{N}_$]*)*(\\.\\*)?");
        private static final Pattern RANGE = Pattern.compile("\\d+(\\s*-\\s*\\d+)?");
        private static final Pattern HOST = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,62})(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,62}))*\\.?");
        private static final Pattern IP6 = Pattern.compile("[0-9A-Fa-f:.]+(%\\w+)?");
        private static final Pattern BASIC = Pattern.compile("[\\p{L}\\p{N} _.-]*");

        /**
         * @return whether the value passes this check
         */
        public boolean validate(String value) {
            if (this == isRequired) {
                return value != null && value.trim().length() > 0;
            }
            if (value == null || value.length() == 0) {
                return true;
            }
            String v = value.trim();
            switch (this) {
                case isPositiveInteger:
                    return INTEGER.matcher(v).matches() && !v.startsWith("-");
                case isNotZero:
                    try {
                        return Double.parseDouble(v) != 0;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                case isNotWhiteSpace:
                    return v.length() > 0;
                case isEmail:
                    for (String address : v.split("[,;]")) {
                        if (!EMAIL.matcher(address.trim()).matches()) {
                            return false;
                        }
                    }
                    return true;
                case isPort:
                    try {
                        int port = Integer.parseInt(v);
                        return port >= 1 && port <= 65535;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                case doesNotBeginWithWhiteSpace:
                    return !Character.isWhitespace(value.charAt(0));
                case isUrl:
                    try {
                        new URL(v);
                        return true;
                    } catch (MalformedURLException e) {
                        return false;
                    }
                case isPackageList:
                    for (String pkg : v.split("[,\\r\\n]+")) {
                        String p = pkg.trim();
                        if (p.length() > 0 && !PACKAGE.matcher(p).matches()) {
                            return false;
                        }
                    }
                    return true;
                case isNotFRAM:
                    return !"FRAM".equalsIgnoreCase(v);
                case isIntegerRangeList:
                    for (String range : v.split(",")) {
                        if (!RANGE.matcher(range.trim()).matches()) {
                            return false;
                        }
                    }
                    return true;
                case isComputerNameOrIp:
                    return HOST.matcher(v).matches() || (v.indexOf(':') >= 0 && IP6.matcher(v).matches());
                case isBetween1and200:
                    return value.length() >= 1 && value.length() <= 200;
                case isBasicString:
                    return BASIC.matcher(value).matches();
                default:
                    return true;
            }
        }
    }

    public String getId();

    /**
     * Sets the client-side function called, without arguments, when the control is used.
     */
    public void setEventFunction(String function);

    /**
     * Sets the client-side function called with one argument when the control is used.
     */
    public void setEventFunction(String function, String argument);

    /**
     * Sets the client-side function called with the given arguments when the control is used.
     */
    public void setEventFunction(String function, String[] arguments);

    /**
     * Sets a question the user must confirm before the event runs.
     */
    public void setConfirmation(String confirmation);

    public void setIcon(Icon icon);

    public void setDisabled(boolean disabled);
}
