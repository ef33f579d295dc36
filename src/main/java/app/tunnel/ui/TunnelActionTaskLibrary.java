/*
 * run picks a body by kind, casts its two Object arguments to the types that body needs and
 * returns the value it builds. Kinds other than 2 and 3 fall through and return null.
 */
package app.tunnel.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import w4.r0_2;

import x4.t_2;

/**
 * Kinds 2 and 3 of TunnelActionTask: kotlinx-serialization internals (the enum descriptor of
 * EnumSerializer and the JsonNames alternative-name map) that the shrinker merged into the app's
 * lambda class. Nothing in the app constructs these kinds; the real library holds them.
 */
final class TunnelActionTaskLibrary {
    /**
     * The argument roles differ by kind: in kind 2 primaryValue is the name, and in kind 3 it is
     * the codec.
     */
    static Object run(int kind, Object primaryValue, Object secondaryValue) {
        switch (kind) {
            case 2: {
                        w4.v_2 enumHolder = (w4.v_2) secondaryValue;
                        String name = (String) primaryValue;
                        r0_2 descriptor = enumHolder.b;
                        // A descriptor already held in enumHolder.b is returned unchanged.
                        // Otherwise a new one is sized by the constant count, so an enum with
                        // three constants gives w4.u_2(name, 3) followed by three l calls with
                        // each constant's name and false.
                        if (descriptor == null) {
                            Enum[] enumValues = enumHolder.a;
                            int length = enumValues.length;
                            descriptor = new w4.u_2(name, length);
                            for (Enum e : enumValues) {
                                descriptor.l(e.name(), false);
                            }
                        }
                        return descriptor;
                }
                case 3: {
                        // Collects the alternative names of each element and rejects duplicates
                        u4.e_2 desc = (u4.e_2) secondaryValue;
                        x4.c_2 codec = (x4.c_2) primaryValue;
                        Map map = new LinkedHashMap();
                        x4.j configuration = codec.a;
                        y4.l_2.k(desc, codec);
                        int count = desc.d();
                        for (int i = 0; i < count; i++) {
                            // Only annotations of type t_2 are kept. An element needs exactly one,
                            // and zero or several means no names are taken for it.
                            Iterable annotations = desc.i(i);
                            ArrayList list = new ArrayList();
                            for (Object annotation : annotations) {
                                if (annotation instanceof t_2) {
                                    list.add(annotation);
                                }
                            }
                            t_2 jsonName = (t_2) (list.size() == 1 ? list.get(0) : null);
                            if (jsonName != null) {
                                String[] names = jsonName.names();
                                if (names != null) {
                                    for (String name : names) {
                                        String kindLabel;
                                        // Equality of desc.c() with u4.g_2.f chooses the label
                                        // "enum value"; anything else is labelled "property".
                                        if (kotlin.jvm.internal.Intrinsics.areEqual(desc.c(), u4.g_2.f)) {
                                            kindLabel = "enum value";
                                        } else {
                                            kindLabel = "property";
                                        }
                                        // The map records the first element index that claimed
                                        // each name. If element 0 and element 2 both list "id",
                                        // the second claim throws s4.d_2 naming both elements, and
                                        // a name repeated within one element throws the same way.
                                        if (map.containsKey(name)) {
                                            String message = "The suggested name '"+name+"' for "+kindLabel+" "+desc.e(i)+" is already one of the names for "+kindLabel+" "+desc.e(((Number) l3.t_2.U(map, name)).intValue())+" in "+desc;
                                            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
                                            throw new s4.d_2(message);
                                        }
                                        map.put(name, i);
                                    }
                                }
                            }
                        }
                        // An empty result is replaced by l3.q_2.b instead of the new map.
                        return map.isEmpty() ? l3.q_2.b : map;
                }
        }
        return null;
    }
}
