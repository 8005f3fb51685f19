// Stands in for the client library's PipelineDocument (the maker's, not served by any registry): named fields,
// each holding one or more values.
package com.lucidworks.apollo.common.pipeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PipelineDocument {

  private Map<String,List<Object>> fields = new LinkedHashMap<String, List<Object>>();

  /**
   * Adds one more value to the named field.
   */
  public void addField(String name, Object value) {
    fields.computeIfAbsent(name, key -> new ArrayList<Object>()).add(value);
  }

  /**
   * The fields and their values; also what the documents are sent and received as in JSON.
   */
  public Map<String,List<Object>> getFields() {
    return fields;
  }

  @Override
  public String toString() {
    return fields.toString();
  }
}
