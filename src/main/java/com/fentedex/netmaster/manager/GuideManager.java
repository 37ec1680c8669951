/*
 * Static, unsynchronized state shared by all callers: a list that screens append their codes to,
 * and a firewall-dialog flag written through its setter.
 */
package com.fentedex.netmaster.manager;

import java.util.ArrayList;
import java.util.List;

/** What the newbie guide has seen: the screens visited (0 boost, 1 firewall, 2 security check). */
public class GuideManager {
    public static final List<Integer> entries = new ArrayList<>();
    private static boolean showNewbieGuideFirewallDialog;

    public static void setIsShowNewbieGuideFirewallDialog(boolean show) {
        showNewbieGuideFirewallDialog = show;
    }
}
