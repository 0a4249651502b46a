/*
 * Stores the details of one image series: its number, description, protocol name and image count,
 * plus a reference to the imaging examination that owns it. The two-argument constructor passes a
 * null parent to the three-argument one. A non-null parent becomes the owning examination. The
 * examination is read back through the context on each call.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

/**
 * Entity for storing information about the series.
 */
public class PtsExamSeries extends AbstractEntity {

    private static final long serialVersionUID = 6642268056602393438L;

    int number;
    String description;
    String protocolName;
    /**
     * Created once in the constructor and never replaced; setExamination changes only what it
     * points to.
     */
    private final EntityRef<PtsImagingExamination> examinationRef;
    /**
     * Plain stored value set by the caller; it is not counted from any images.
     */
    int imageCount;

    public PtsExamSeries(NoahContext context, EntityCollection collection) throws NoahException {
        // With a null parent the examination reference stays empty until setExamination is called.
        this(context, collection, null);
    }

    public PtsExamSeries(NoahContext context, EntityCollection collection, Entity parent) throws NoahException {
        super(context, collection);

        examinationRef = new EntityRef<PtsImagingExamination>();

        // The parent is cast without a type check, so a non-null parent that is not an imaging
        // examination throws ClassCastException.
        if (parent != null) {
            setExamination(context, (PtsImagingExamination)parent);
        }
    }

    public PtsImagingExamination getExamination(NoahContext context) throws NoahException {
        return examinationRef.get(context);
    }

    public void setExamination(NoahContext context, PtsImagingExamination examination) throws NoahException {
        examinationRef.set(context, examination);
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProtocolName() {
        return protocolName;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }
}
