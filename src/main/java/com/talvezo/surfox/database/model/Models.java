/*
 * Collects the $TYPE metadata of eight entity classes, Measure among them, into one shared requery
 * EntityModel named default; the private constructor keeps the holder from being instantiated.
 */
package com.talvezo.surfox.database.model;

import io.requery.meta.EntityModel;
import io.requery.meta.EntityModelBuilder;

public class Models {

    public static final EntityModel DEFAULT = new EntityModelBuilder("default")
            .addType(CalibrationHistory.$TYPE)
            .addType(Contact.$TYPE)
            .addType(Project.$TYPE)
            .addType(Test.$TYPE)
            .addType(ProjectImage.$TYPE)
            .addType(Tester.$TYPE)
            .addType(Measure.$TYPE)
            .addType(Customer.$TYPE)
            .build();

    private Models() {}
}
