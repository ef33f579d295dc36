/*
 * Final subclass of SaveLoadBalanceGroupCoroutine that adds no members.
 */
package app.placeholder;

import app.ui.anim.SaveLoadBalanceGroupCoroutine;

public final class SpacerView extends SaveLoadBalanceGroupCoroutine {
}
