/*
 * Read-only description of a type: its serial name, kind, nullability, inline flag and
 * annotations. Per-element names, descriptors, annotations and optional flags are read by index,
 * and a name's index is looked up by name.
 */
package app.serial2;

import java.util.List;

import app.tunnel.TunnelHelpers;

public interface Descriptor {
    int getElementIndex(String str);

    String getSerialName();

    KindBase getKind();

    int getElementsCount();

    String getElementName(int i);

    boolean isNullable();

    List getAnnotations();

    boolean isInline();

    List getElementAnnotations(int i);

    Descriptor getElementDescriptor(int i);

    boolean isElementOptional(int i);
}
