/* Stand-in for the outside JAAS kit: the callback for an existing session, which the handler ignores. */
package com.acti.jaas.ftress.callbacks;

import javax.security.auth.callback.Callback;

public class SessionCallback implements Callback {
}
