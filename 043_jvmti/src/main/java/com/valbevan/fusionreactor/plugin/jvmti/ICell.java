/*
 * Lets an object supply itself as a table Cell for the template sections.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;

public interface ICell {

    Cell getCell();

}
