package com.garraren.custom.integration.rules;

import com.acquire.intelligentforms.FormSession;

import java.util.Properties;

import standin.FormRunner;

/**
 * Builds form files in code and runs them through the runner, as the host would.
 */
public class Forms {

    public static Properties form(String... lines) {
	Properties form = new Properties();
	for (String line : lines) {
	    int equals = line.indexOf('=');
	    form.setProperty(line.substring(0, equals), line.substring(equals + 1));
	}
	return form;
    }

    /** Evaluates the form's rule in a new session, which it returns. */
    public static FormSession run(String... lines) throws Exception {
	Properties form = form(lines);
	FormSession session = FormRunner.newSession(form);
	FormRunner.evaluate(form, session);
	return session;
    }

    public static Object value(FormSession session, String path) {
	return session.getSessionDictionary().getPropertyValue(path);
    }
}
