/*
 * Serializable description of one input parameter: its name, whether it is required, its kind
 * (tsv, string or schema), a description, and for tsv parameters the column names and which of
 * them are editable. Each setter shares its getter's name and returns this, so settings can be
 * chained in one expression.
 */
package io.mitenix.consul.container.box.schemas;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Parameter implements Serializable {
    private String name;
    /**
     * Starts as false, but the setter accepts null, so isRequired() can return null.
     */
    private Boolean isRequired = false;
    private Type type;
    private String description;

    public enum Type {
        tsv, string, schema;
    }

    private List<String> tsvColumns = new ArrayList<>();
    private List<String> tsvEditableColumns = new ArrayList<>();

    public String name() {
        return name;
    }

    public Boolean isRequired() {
        return isRequired;
    }

    public Type type() {
        return type;
    }

    public String description() {
        return description;
    }

    public List<String> tsvColumns() {
        return tsvColumns;
    }

    public List<String> tsvEditableColumns() {
        return tsvEditableColumns;
    }

    public Parameter name(String name) {
        this.name = name;
        return this;
    }

    public Parameter isRequired(Boolean isRequired) {
        this.isRequired = isRequired;
        return this;
    }

    public Parameter type(Type type) {
        this.type = type;
        return this;
    }

    public Parameter description(String description) {
        this.description = description;
        return this;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through tsvColumns().
     */
    public Parameter tsvColumns(List<String> tsvColumns) {
        this.tsvColumns = tsvColumns;
        return this;
    }

    public Parameter tsvEditableColumns(List<String> tsvEditableColumns) {
        this.tsvEditableColumns = tsvEditableColumns;
        return this;
    }
}
