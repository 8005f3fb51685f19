// Stands in for the client library's index pipeline client (the maker's, not served by any registry): the one
// method LucidworksPipelineOutput calls.
package com.lucidworks.apollo.client.resources;

import com.lucidworks.apollo.common.pipeline.PipelineDocument;

import java.util.List;

public interface IndexPipelineClientResource {

  /**
   * Sends the documents through the pipeline to the collection and returns the documents the service answers
   * with. The caller's fixed flags and null options say nothing of their meaning, so they are taken and not used.
   */
  List<PipelineDocument> indexPipelineDocument(String pipelineName, String collectionName, boolean flag1,
          boolean flag2, boolean flag3, Object option1, Object option2, Object option3,
          List<PipelineDocument> documents, Object option4) throws Exception;
}
