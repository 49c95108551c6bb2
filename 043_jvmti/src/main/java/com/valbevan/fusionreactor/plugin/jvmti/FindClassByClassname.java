/*
 * Collects every class passed to classFound whose fully qualified name exactly equals the name
 * given at construction. Matches build up in one list, which getMatches returns directly rather
 * than as a copy.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

import java.util.ArrayList;
import java.util.List;

public class FindClassByClassname implements IClassListener {

    private final String classname;

    private final List<Class> found = new ArrayList<Class>();

    public FindClassByClassname(String classname) {
        this.classname = classname;
    }

    @Override
    public void classFound(Class clazz) {
        String thisClassname = clazz.getName();
        if (thisClassname.equals(classname)) {
            found.add(clazz);
        }
    }

    public List<Class> getMatches() {
        return found;
    }

}
