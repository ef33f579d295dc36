/*
 * One Function1 class whose invoke picks its behaviour from a kind fixed at construction and
 * applies it to a stored target. Kind 0 rewrites a single matched HTML tag into a restricted tag
 * string while pushing opened tags onto a shared list. Kinds 6 to 10 forward to their target
 * objects. Any other kind clears a ConfigFragment's selection when called with an
 * OnBackPressedCallback. The two fixed-kind constructors set kind 0 and kind 6, keeping only the
 * list or the handle.
 */
package app.diagnostics2;

// LambdaDispatcher's kinds set aside, kept as they were. Kind 0 has no caller: it is the Java form
// of LogPanel's tag-rebuilding lambda (LogPanel.kt holds the one the panel runs; this one reads
// LogPanel's private patterns through the shrunk kotlin.text names). Kind 6 is a
// kotlinx.coroutines internal (r4.c_2 completion handler); kinds 7 to 10 are kotlinx.serialization
// internals (plugin and enum descriptor toString, JSON tree writer; kind 7's only caller is
// app.serial2.GeneratedDescriptor, a copy of the library's PluginGeneratedSerialDescriptor). The
// real libraries hold them. This file stays out of the build.

import app.diagnostics.AppUtilsKt;
import app.tunnel.ConnectionState2;
import app.tunnel.LoadBalanceGatewayMetrics;
import app.tunnel.LoadBalancer2;
import app.ui.config.ConfigFragment;
import b.OnBackPressedCallback;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import k3.Unit;
import x3.Function1;
import y3.Intrinsics;

public final class LambdaDispatcher implements Function1 {
    public final int kind;
    public final Object target;

    public LambdaDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kinds 1 to 5 and above 10 all fall to the default branch, which casts target to
        // ConfigFragment.
        switch (this.kind) {
            case 0:
                // Turns a matched HTML tag into one of the supported tags and tracks the open ones.
                ArrayList arrayList = (ArrayList) this.target;
                g4.j match = (g4.j) obj;
                Intrinsics.checkNotNullParameter(match, "match");
                // The whole matched text is parsed again with HTML_TAG_NAME_PATTERN; without a tag
                // match the result stays the empty string, which drops the tag.
                String group = match.a_3.group();
                Intrinsics.checkNotNullExpressionValue(group, "group(...)");
                g4.j tagMatch = LogPanel.HTML_TAG_NAME_PATTERN.d(group);
                String openTag = "";
                if (tagMatch != null) {
                    // Group 1 gives the open or close choice, group 2 the tag name and group 3 the
                    // raw attributes.
                    boolean opening = g4.p_2.s0((CharSequence) ((g4.i) tagMatch.a()).get(1));
                    String tagName = (String) ((g4.i) tagMatch.a()).get(2);
                    Locale locale = Locale.US;
                    Intrinsics.checkNotNullExpressionValue(locale, "US");
                    // Lower-casing with Locale.US makes "<B>" and "<b>" both reach case "b" on any
                    // device locale; a name with no case below yields "" and the tag is removed.
                    String lowerCase = tagName.toLowerCase(locale);
                    Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                    String attributes = (String) ((g4.i) tagMatch.a()).get(3);
                    // Opening tags push the name they emit, so em and strong push i and b.
                    // Example: "<strong>" yields "<b>" and pushes "b", and a later "</strong>"
                    // calls closeTag with "b".
                    switch (lowerCase) {
                        case "b":
                        case "center":
                        case "i":
                        case "u":
                            if (!opening) {
                                openTag = LogPanel.closeTag(arrayList, lowerCase);
                                break;
                            } else {
                                openTag = "<" + lowerCase + ">";
                                arrayList.add(lowerCase);
                                break;
                            }
                        case "br":
                            // br is never pushed, so it needs no closing tag.
                            openTag = "<br>";
                            break;
                        case "div":
                            if (!opening) {
                                openTag = LogPanel.closeTag(arrayList, "div");
                                break;
                            } else {
                                // div and p keep their attributes only as LogPanel.openTag passes
                                // them on.
                                openTag = LogPanel.openTag("div", attributes);
                                arrayList.add("div");
                                break;
                            }
                        case "em":
                            if (!opening) {
                                openTag = LogPanel.closeTag(arrayList, "i");
                                break;
                            } else {
                                openTag = "<i>";
                                arrayList.add("i");
                                break;
                            }
                        case "font":
                            if (!opening) {
                                openTag = LogPanel.closeTag(arrayList, "font");
                                break;
                            } else {
                                g4.j colorMatch = LogPanel.COLOR_ATTR_PATTERN.b(attributes);
                                String colorValue = colorMatch != null ? (String) l3.h_2.i0(2, colorMatch.a()) : null;
                                // The colour is kept only if it passes COLOR_VALUE_PATTERN's
                                // check; otherwise a bare "<font>" is emitted. Either way "font"
                                // is pushed so the closing tag still pairs.
                                String color = colorValue != null && LogPanel.COLOR_VALUE_PATTERN.e(colorValue) ? colorValue : null;
                                openTag = color == null ? "<font>" : AppUtilsKt.concatThree("<font color=\"", color, "\">");
                                arrayList.add("font");
                                break;
                            }
                        case "p":
                            if (!opening) {
                                openTag = LogPanel.closeTag(arrayList, "p");
                                break;
                            } else {
                                openTag = LogPanel.openTag("p", attributes);
                                arrayList.add("p");
                                break;
                            }
                        case "strong":
                            if (!opening) {
                                openTag = LogPanel.closeTag(arrayList, "b");
                                break;
                            } else {
                                openTag = "<b>";
                                arrayList.add("b");
                                break;
                            }
                    }
                }
                return openTag;
            case 6:
                r4.c_2 connectionHandle = (r4.c_2) this.target;
                Throwable cause = (Throwable) obj;
                // The Throwable is cast but not passed on; the handle receives null.
                connectionHandle.e(null);
                return Unit.INSTANCE;
            case 7:
                u4.f_2 generatedDescriptor = (u4.f_2) this.target;
                int intValue = ((Integer) obj).intValue();
                // Joins e[i] and f[i].b() with ": " for the given index; an index outside e throws
                // ArrayIndexOutOfBoundsException.
                return generatedDescriptor.e[intValue] + ": " + generatedDescriptor.f[intValue].b();
            case 8:
                w4.r0_2 enumDescriptor = (w4.r0_2) this.target;
                int intValue2 = ((Integer) obj).intValue();
                // Same format as kind 7, with the second part taken from j(i).b().
                return enumDescriptor.e[intValue2] + ": " + enumDescriptor.j(intValue2).b();
            case 9:
                y4.n_2 nodeHolder = (y4.n_2) this.target;
                x4.l_2 node = (x4.l_2) obj;
                Intrinsics.checkNotNullParameter(node, "node");
                // Passes the node on together with the string that l3.h_2.m0 takes from
                // nodeHolder.b.
                nodeHolder.n((String) l3.h_2.m0(nodeHolder.b), node);
                return Unit.INSTANCE;
            case 10:
                y3.s_2 ref = (y3.s_2) this.target;
                x4.l_2 element = (x4.l_2) obj;
                Intrinsics.checkNotNullParameter(element, "it");
                // Overwrites any element stored in ref before.
                ref.b = element;
                return Unit.INSTANCE;
            default:
                ConfigFragment configFragment = (ConfigFragment) this.target;
                // The argument must be an OnBackPressedCallback; anything else throws
                // ClassCastException before the selection is cleared.
                Intrinsics.checkNotNullParameter((OnBackPressedCallback) obj, "$this$addCallback");
                configFragment.clearSelection();
                return Unit.INSTANCE;
        }
    }

    /**
     * logPanel is not stored; the tag list is the only state kind 0 uses.
     */
    public LambdaDispatcher(LogPanel logPanel, ArrayList openTags) {
        this.kind = 0;
        this.target = openTags;
    }

    /**
     * source is not stored; only the handle is kept for kind 6.
     */
    public LambdaDispatcher(r4.c_2 connectionHandle, r4.b_2 source) {
        this.kind = 6;
        this.target = connectionHandle;
    }
}
