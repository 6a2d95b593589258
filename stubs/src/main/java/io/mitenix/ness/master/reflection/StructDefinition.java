// Stand-in for the ness framework's StructDefinition: the reflective description of a struct type.
package io.mitenix.ness.master.reflection;

public interface StructDefinition extends ConceptDefinition<StructDefinition> {
}
