/*
 * Collects a type's elements in parallel lists, one entry per element in insertion order, and
 * GeneratedDescriptor later copies these lists into arrays. addElement rejects a name that is
 * already registered. Each new element gets empty annotations and a non-optional flag.
 */
package app.serial2;

import java.util.ArrayList;
import java.util.HashSet;

import kotlin.collections.EmptyList;

import kotlin.jvm.internal.Intrinsics;

public final class DescriptorBuilder {
    public final String serialName;
    public final ArrayList elementNames = new ArrayList();
    public final HashSet elementSet = new HashSet();
    public final ArrayList elementDescriptors = new ArrayList();
    public final ArrayList elementAnnotations = new ArrayList();
    public final ArrayList elementOptional = new ArrayList();

    public DescriptorBuilder(String str) {
        Intrinsics.checkNotNullParameter(str, "serialName");
        this.serialName = str;
    }

    public static void addElement(DescriptorBuilder descriptorBuilder, String str, Descriptor serialDescriptor) {
        // HashSet.add returns false for a repeated name, so a duplicate throws before any list
        // changes and the four lists stay the same length.
        if (!descriptorBuilder.elementSet.add(str)) {
            throw new IllegalArgumentException(("Element with name '" + str + "' is already registered in " + descriptorBuilder.serialName).toString());
        }
        descriptorBuilder.elementNames.add(str);
        descriptorBuilder.elementDescriptors.add(serialDescriptor);
        descriptorBuilder.elementAnnotations.add(EmptyList.INSTANCE);
        descriptorBuilder.elementOptional.add(false);
    }
}
