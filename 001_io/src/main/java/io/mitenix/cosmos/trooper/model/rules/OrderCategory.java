/*
 * Classifies orders as preventive, corrective or administrative, each with English, Spanish and
 * Portuguese labels. from turns stored or typed text back into a constant, and label picks a
 * display string for a language tag.
 */
package io.mitenix.cosmos.trooper.model.rules;

import io.mitenix.tara.language.model.Rule;

import java.util.Arrays;

public enum OrderCategory implements Rule<Enum> {

    Preventive("Preventive","Preventivo","Preventivo"),
    Corrective("Corrective","Correctivo","Corretivo"),
    Administrative("Administrative","Administrativo","Administrativo");

    private final String labelEn;
    private final String labelEs;
    private final String labelPt;

    OrderCategory(String labelEn, String labelEs, String labelPt) {
        this.labelEn = labelEn;
        this.labelEs = labelEs;
        this.labelPt = labelPt;
    }

    // Matches either the constant name or any of its localized labels
    public static OrderCategory from(String string){
        // Comparison is exact and case-sensitive, and the first declared constant that matches
        // wins, so "Corretivo" gives Corrective and "corrective" gives null.
        return Arrays.stream(values()).filter(c -> c.name().equals(string)
                || c.labelEn.equals(string)
                || c.labelEs.equals(string)
                || c.labelPt.equals(string)).findFirst().orElse(null);
    }

    // Falls back to English when the language is neither Spanish nor Portuguese
    public String label(String lang){
        // lang must not be null; a tag containing "es" wins before "pt" is checked, so "es-ES"
        // gives "Preventivo" and "pt-BR" gives "Corretivo".
        if(lang.toLowerCase().contains("es")) return labelEs;
        if(lang.toLowerCase().contains("pt")) return labelPt;
        return labelEn;
    }

    @Override
    public boolean accept(Enum anEnum) {
        return anEnum instanceof OrderCategory;
    }
}
