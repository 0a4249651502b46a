/*
 * Abstract base for data-loading routines: the constructor keeps the context, the entities service
 * and the security service in protected fields, so that a subclass's instance loadData() can work
 * with all three services.
 */
package com.elvovia.medical.apps.pacs.custom;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.server.services.entities.EntitiesService;
import com.elvovia.noah.server.services.security.SecurityService;

public abstract class DataSetup {

    protected NoahContext ctx;
    protected EntitiesService entities;
    protected SecurityService security;



    public static void loadData(NoahContext ctx, EntitiesService entities, SecurityService security) throws NoahException {
    }



    public abstract void loadData() throws NoahException;



    public DataSetup(NoahContext ctx, EntitiesService entities, SecurityService security) {
        this.ctx = ctx;
        this.entities = entities;
        this.security = security;
    }



}
