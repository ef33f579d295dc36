/*
 * Declares an abstract tunnel base type that adds no members to ComponentBase.
 */
package app.base;

import core.ComponentBase;

public abstract class TunnelBase extends ComponentBase {}
