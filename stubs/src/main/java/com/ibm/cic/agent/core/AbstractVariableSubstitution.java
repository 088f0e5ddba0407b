// Stand-in for the host agent API: replaces ${name} in a path by the system property name.
package com.ibm.cic.agent.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;

import com.ibm.cic.common.core.utils.Statuses;

public abstract class AbstractVariableSubstitution {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

    public static String substitute(String text) throws VariableSubstitutionException {
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = System.getProperty(matcher.group(1));
            if (value == null) {
                throw new VariableSubstitutionException(Statuses.ERROR.get("The variable {0} in {1} has no value.", matcher.group(1), text));
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        return matcher.appendTail(result).toString();
    }

    public static class VariableSubstitutionException extends Exception {

        private static final long serialVersionUID = 1L;

        private final IStatus status;

        public VariableSubstitutionException(IStatus status) {
            super(status.getMessage());
            this.status = status;
        }

        public IStatus getStatus() {
            return status;
        }
    }
}
