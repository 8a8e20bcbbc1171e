// Stand-in for the mPaaS AAR converter's FinalRInit (com.mpaas.project.aar.convert.converter, not
// served): holds the app's R class, which the caller sets by reflection before a scan. The
// stand-in scanner has no resources to look up in it.
package com.mpaas.project.aar.convert.converter;

public class FinalRInit {
    private static Class clazz;
}
