/*
 * Keeps the client's connection contexts, both in memory and in a serialized file. Registered
 * contexts sit in an insertion-ordered map keyed by name. loadContextList reads the saved list
 * from the home folder, first moving an older copy out of the user directory. loadContexts pushes
 * clones of those entries into the client service's collection. saveContexts writes that
 * collection back to the same file. disposeContexts closes every registered context and empties
 * the map.
 */
package com.elvovia.noah.client.rich;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntitySession;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.server.ApplicationServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

public class ClientFrameContextManager {

    /**
     * File name used under EntitiesSetup.HOME_FOLDER for saving, and under the user directory for
     * the older location that loadContextList migrates from.
     */
    final static String CONTEXT_FILE = "connections.cfg";

    /**
     * Registered contexts by name, in the order they were first added; putting a context under an
     * existing name replaces it but keeps its original position.
     */
    LinkedHashMap<String, ClientFrameContext> frameContexts = new LinkedHashMap<String, ClientFrameContext>(3);

    public ClientFrameContextManager() {

    }

    /**
     * Returns the first saved context whose isInitial is true, or null when none is marked or no
     * file exists.
     */
    public ClientFrameContext loadInitialContext() throws NoahException {
        ArrayList<ClientFrameContext> contexts = loadContextList();
        ClientFrameContext initialContext = null;
        for (ClientFrameContext context : contexts) {
            if (context.isInitial()) {
                initialContext = context;
                break;
            }
        }

        return initialContext;
    }

    /**
     * Returns false only when a context equal to c is already stored under the same name.
     * Otherwise c is stored, replacing any unequal context with that name, and true is returned.
     */
    public boolean registerContext(ClientFrameContext c) {
        String name = c.getName();
        ClientFrameContext p = null;
        if (frameContexts.containsKey(name)) {
            p = frameContexts.get(name);
        }
        if (p != null && p.equals(c)) {
            return false;
        }
        frameContexts.put(name, c);
        return true;
    }

    public ClientFrameContext getContext(String name) {
        return frameContexts.get(name);
    }

    public Collection<ClientFrameContext> getRegisteredContexts() {
        return frameContexts.values();
    }

    /**
     * Returns the deserialized list, or an empty list when neither file exists.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<ClientFrameContext> loadContextList() throws NoahException {
        File contextFile = new File(EntitiesSetup.HOME_FOLDER, CONTEXT_FILE);
        File userDirContextFile = FileTools.getUserDirFileSpec(CONTEXT_FILE);
        ArrayList<ClientFrameContext> contexts = null;
        if (contextFile.exists() || userDirContextFile.exists()) {
            try {
                // Migration: when only the user-directory file exists, it is copied into the home
                // folder and the old copy is deleted. A failed delete is ignored, because the
                // home-folder copy is the one read from then on.
                if (userDirContextFile.exists() && !contextFile.exists()) {
                    FileTools.copyFile(userDirContextFile, contextFile);
                    try {
                        userDirContextFile.delete();
                    } catch (Exception e) {
                        ;
                    }
                }

                FileInputStream fis = new FileInputStream(contextFile);
                ArrayList o;
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    o = (ArrayList) ois.readObject();
                } finally {
                    fis.close();
                }
                // older files hold legacy context objects that need upgrading
                if (!o.isEmpty() && o.get(0) instanceof org.rensalor.noah.client.rich.NoahClientFrameContext) {
                    int size = o.size();
                    contexts = new ArrayList<ClientFrameContext>(size);
                    for (int i = 0; i < size; i++) {
                        contexts.add(((org.rensalor.noah.client.rich.NoahClientFrameContext) (o.get(i))).upggrade());
                    }
                } else {
                    contexts = o;
                }
            } catch (Exception e) {
                // Any I/O, class or cast failure while reading reaches the caller as a
                // NoahException.
                throw NoahException.toNoahException(e);
            }
        }

        if (contexts == null) {
            contexts = new ArrayList<ClientFrameContext>();
        }
        return contexts;
    }

    /**
     * Runs inside an EntitySession, so the puts happen in one processed session. Each saved
     * context is cast to AbstractEntity and cloned before it is put, so the client service's
     * collection never shares instances with the loaded list.
     */
    public void loadContexts(final NoahContext ctx) throws NoahException {
        final ArrayList<ClientFrameContext> contextList = loadContextList();
        new EntitySession(ctx) {

            @Override
            protected void process() throws NoahException {
                EntityCollection savedContexts = ctx.getNode().getClientService().getClientFrameContexts(ctx);
                for (ClientFrameContext context : contextList) {
                    savedContexts.putEntity(ctx, ((AbstractEntity) context).clone());
                }
            }
        }.execute();
    }

    public void saveContexts(NoahContext ctx) throws NoahException {
        EntityFindSet savedContexts = ctx.getNode().getClientService().getClientFrameContexts(ctx)
            .getEntities(ctx, 10);
        int size = savedContexts.getSize();
        ArrayList<ClientFrameContext> contexts = new ArrayList<ClientFrameContext>(size);
        // Entity positions in the find set start at 1, so the loop runs from 1 to size inclusive.
        for (int i = 1; i <= size; i++) {
            contexts.add((ClientFrameContext) savedContexts.getEntityAt(ctx, i));
        }

        try {
            File contextFile = new File(EntitiesSetup.HOME_FOLDER, CONTEXT_FILE);
            FileOutputStream fos = new FileOutputStream(contextFile);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(contexts);
                oos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            // Write failures go to the context's exception handler instead of propagating; the
            // collection read above can still throw.
            ctx.handleException(e);
        }
    }

    /**
     * Disposes every registered context in insertion order and returns the server from the last
     * context whose dispose gave a non-null one, or null if none did.
     */
    public ApplicationServer disposeContexts() {
        ApplicationServer embeddedServer = null;
        Collection<ClientFrameContext> contexts = frameContexts.values();
        ApplicationServer server = null;
        for (ClientFrameContext context : contexts) {
            server = context.dispose();
            if (server != null) {
                embeddedServer = server;
            }
        }

        // Clearing the values view also empties frameContexts itself, so later getContext calls
        // return null.
        contexts.clear();

        return embeddedServer;
    }
}
