package com.valbevan.fusionreactor.html;

/**
 * A column the request tables can be sorted by: the getter of FusionRequest that gives its value,
 * the order its header link sorts in first, and whether values compare as numbers.
 */
class SortColumn
{
  private final String field;
  private final boolean ascendingDefault;
  private final boolean numeric;

  /**
   * @param field the getter's name, for example "getExecutionTimeAsLong"
   * @param ascendingDefault true when the header link sorts ascending first
   * @param numeric true when values compare as numbers
   */
  SortColumn(String field, boolean ascendingDefault, boolean numeric)
  {
    this.field = field;
    this.ascendingDefault = ascendingDefault;
    this.numeric = numeric;
  }

  String getField()
  {
    return field;
  }

  boolean isAscendingDefault()
  {
    return ascendingDefault;
  }

  boolean isNumeric()
  {
    return numeric;
  }
}
