package com.mitanor.testing;

import java.security.Permission;

/**
 * Turns System.exit into a SecurityException while installed. Kept out of the instrumented
 * package: Robolectric's rewritten code would call back into it without end.
 */
public class ExitTrap extends SecurityManager {
    @Override
    public void checkExit(int status) {
        throw new SecurityException("exit " + status);
    }

    @Override
    public void checkPermission(Permission perm) {
    }
}
