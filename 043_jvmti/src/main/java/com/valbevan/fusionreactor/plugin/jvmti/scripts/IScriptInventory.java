/*
 * A contract for a store of scripts that lists them, creates one from content and a name, deletes
 * one, and finds one by numeric id.
 */
package com.valbevan.fusionreactor.plugin.jvmti.scripts;

import java.io.IOException;
import java.util.List;

public interface IScriptInventory {

        /**
         * List all scripts
         */
        public List<Script> list();


        public Script create(String content, String name) throws IOException;


        public void delete(Script script);


        public Script lookup(long id);
}
