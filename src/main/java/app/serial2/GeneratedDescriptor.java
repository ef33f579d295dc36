/*
 * Immutable descriptor built from a DescriptorBuilder. The builder's parallel lists become arrays
 * indexed by element position, a name-to-index map answers getElementIndex, and a name set answers
 * getSerialNames. Equality compares the serial name, the type-parameter descriptors, the element
 * count and each element descriptor's serial name and kind. The hash code is computed once,
 * lazily, by a ValueSupplier. elementsCount comes from the caller rather than the builder, so
 * index-based calls expect the two to agree.
 */
package app.serial2;

import app.share.ValueSupplier;

import app.diagnostics2.LambdaDispatcher;

import app.tunnel.TunnelHelpers;

import kotlin.ranges.RangesKt;

import kotlin.collections.ArraysKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.IndexedValue;
import kotlin.collections.MapsKt;

import kotlinx.serialization.internal.CachedNames;

import kotlin.jvm.internal.Intrinsics;

public final class GeneratedDescriptor implements Descriptor, CachedNames {
    public final String serialName;
    public final KindBase kind;
    public final int elementsCount;
    public final HashSet indexSet;
    public final String[] elementNames;
    public final Descriptor[] elementDescriptors;
    public final List[] elementAnnotations;
    public final boolean[] elementOptional;
    public final Map indexMap;
    public final Descriptor[] typeParameterDescriptors;
    public final Lazy hashCodeLazy;

    public GeneratedDescriptor(String str, KindBase serializationKind, int i, List list, DescriptorBuilder builder) {
        Intrinsics.checkNotNullParameter(str, "serialName");
        this.serialName = str;
        this.kind = serializationKind;
        this.elementsCount = i;
        ArrayList names = builder.elementNames;
        Intrinsics.checkNotNullParameter(names, "<this>");
        // The set is sized from the name count so it can hold every name without rehashing.
        HashSet set = new HashSet(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(names, 12)));
        CollectionsKt.toCollection(names, set);
        this.indexSet = set;
        this.elementNames = (String[]) names.toArray(new String[0]);
        this.elementDescriptors = compactArray(builder.elementDescriptors);
        this.elementAnnotations = (List[]) builder.elementAnnotations.toArray(new List[0]);
        ArrayList items = builder.elementOptional;
        Intrinsics.checkNotNullParameter(items, "<this>");
        // The boxed flags are unboxed into a primitive array in the same order as elementNames.
        boolean[] output = new boolean[items.size()];
        int size = items.size();
        int counter = 0;
        for (int index = 0; index < size; index++) {
            output[counter++] = (Boolean) items.get(index);
        }
        this.elementOptional = output;
        String[] strings2 = this.elementNames;
        Intrinsics.checkNotNullParameter(strings2, "<this>");
        // Maps each element name to its index.
        Iterable pairsList = ArraysKt.withIndex(strings2);
        ArrayList pairs = new ArrayList(CollectionsKt.collectionSizeOrDefault(pairsList, 10));
        Iterator iterator2 = pairsList.iterator();
        while (true) {
            Iterator indexingIterator = iterator2;
            if (!indexingIterator.hasNext()) {
                break;
            }
            IndexedValue pair = (IndexedValue) indexingIterator.next();
            // For example, names ["a", "b"] give the map {a=0, b=1}.
            pairs.add(new Pair(pair.getValue(), pair.getIndex()));
        }
        this.indexMap = MapsKt.toMap(pairs);
        // A null or empty type-parameter list becomes an empty array.
        this.typeParameterDescriptors = compactArray(list);
        ValueSupplier getHashCode = new ValueSupplier(1, this);
        this.hashCodeLazy = LazyKt.lazy(getHashCode);
    }

    @Override
    public final int getElementIndex(String str) {
        Intrinsics.checkNotNullParameter(str, "name");
        Integer n = (Integer) this.indexMap.get(str);

        if (n == null) {
            // An unknown name returns -3 instead of throwing.
            return -3;
        }
        return n;

    }

    @Override
    public final String getSerialName() {
        return this.serialName;
    }

    @Override
    public final KindBase getKind() {
        return this.kind;
    }

    @Override
    public final int getElementsCount() {
        return this.elementsCount;
    }

    @Override
    public final String getElementName(int i) {
        // An index outside the arrays throws ArrayIndexOutOfBoundsException, as in the other
        // per-element getters.
        return this.elementNames[i];
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GeneratedDescriptor)) {
            return false;
        }
        Descriptor shimAnnotation = (Descriptor) obj;
        if (!Intrinsics.areEqual(this.serialName, shimAnnotation.getSerialName())) {
            return false;
        }
        GeneratedDescriptor descriptor = (GeneratedDescriptor) obj;
        // Type parameters are compared with their own equals, element by element.
        if (!Arrays.equals(typeParameterDescriptors, descriptor.typeParameterDescriptors)) {
            return false;
        }
        int n = shimAnnotation.getElementsCount();

        int b = this.elementsCount;
        if (b != n) {
            return false;
        }
        for (int i = 0; i < b; i++) {
            Descriptor[] descriptors = elementDescriptors;
            // Elements are compared by position, using only each element descriptor's serial name
            // and kind, so the check does not recurse into nested elements; element names and
            // annotations are not compared.
            if (!Intrinsics.areEqual(descriptors[i].getSerialName(), shimAnnotation.getElementDescriptor(i).getSerialName()) || !Intrinsics.areEqual(descriptors[i].getKind(), shimAnnotation.getElementDescriptor(i).getKind())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean isNullable() {
        return false;
    }

    @Override
    public final Set getSerialNames() {
        return this.indexSet;
    }

    @Override
    public final List getAnnotations() {
        return EmptyList.INSTANCE;
    }

    @Override
    public final boolean isInline() {
        return false;
    }

    @Override
    public final int hashCode() {
        // The lazy value is computed on first use and reused after that.
        return ((Number) this.hashCodeLazy.getValue()).intValue();
    }

    @Override
    public final List getElementAnnotations(int i) {
        return this.elementAnnotations[i];
    }

    @Override
    public final Descriptor getElementDescriptor(int i) {
        return this.elementDescriptors[i];
    }

    @Override
    public final boolean isElementOptional(int i) {
        return this.elementOptional[i];
    }

    @Override
    public final String toString() {
        // Gives serialName followed by "(", one entry for each index from 0 up to elementsCount
        // joined by ", ", and ")"; the LambdaDispatcher produces each entry.
        return CollectionsKt.joinToString(RangesKt.until(0, this.elementsCount), ", ", this.serialName + '(', ")", -1, "...", new LambdaDispatcher(7, this));
    }

    // The list's descriptors in order; a null or empty list gives an empty array.
    private static Descriptor[] compactArray(List list) {
        return list == null || list.isEmpty() ? new Descriptor[0] : (Descriptor[]) list.toArray(new Descriptor[0]);
    }
}
