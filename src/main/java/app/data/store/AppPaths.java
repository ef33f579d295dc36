/*
 * Two volatile shared values: a base directory that stays null until assigned, and a file factory
 * function.
 */
package app.data.store;

import java.io.File;

import kotlin.jvm.functions.Function1;
import app.diagnostics2.ConfigLambda;

public abstract class AppPaths {
    public static volatile File baseDir = null;
    public static volatile Function1 fileFactory = new ConfigLambda(26);
}
