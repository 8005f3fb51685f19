// Stands in for the client library's ClientResourceFactory (the maker's, not served by any registry): finds the
// service's base URLs registered in ZooKeeper, takes them in turn and sends the documents over HTTP as JSON.
package com.lucidworks.apollo.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lucidworks.apollo.client.resources.IndexPipelineClientResource;
import com.lucidworks.apollo.common.pipeline.PipelineDocument;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;

public class ClientResourceFactory {

  private static final ObjectMapper JSON = new ObjectMapper();

  private final CuratorFramework zk;
  private final String service;
  private final AtomicInteger next = new AtomicInteger();
  private final HttpClient http = HttpClient.newHttpClient();

  private ClientResourceFactory(CuratorFramework zk, String service) {
    this.zk = zk;
    this.service = service;
  }

  public static ClientResourceFactory newRoundRobinClientFactory(String zkConnect, String service) {
    CuratorFramework zk = CuratorFrameworkFactory.newClient(zkConnect, new RetryNTimes(3, 1000));
    zk.start();
    return new ClientResourceFactory(zk, service);
  }

  /**
   * Gives a client that sends each batch to the next registered instance of the service.
   */
  public <T> T newResource(Class<T> type) {
    IndexPipelineClientResource resource = (pipeline, collection, flag1, flag2, flag3, option1, option2, option3,
            documents, option4) -> index(pipeline, collection, documents);
    return type.cast(resource);
  }

  private List<PipelineDocument> index(String pipeline, String collection, List<PipelineDocument> documents)
          throws Exception {
    // Each registered instance is a child of /<service> holding its base URL.
    List<String> instances = zk.getChildren().forPath("/" + service);
    if (instances.isEmpty()) {
      throw new IOException("No " + service + " service registered in ZooKeeper");
    }
    String instance = instances.get(Math.floorMod(next.getAndIncrement(), instances.size()));
    String base = new String(zk.getData().forPath("/" + service + "/" + instance), StandardCharsets.UTF_8);
    HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/index-pipelines/" + pipeline + "/collections/"
            + collection + "/index"))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(documents)))
        .build();
    HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
    if (response.statusCode() != 200) {
      throw new IOException("HTTP " + response.statusCode() + " from " + base + ": " + response.body());
    }
    return JSON.readValue(response.body(), new TypeReference<List<PipelineDocument>>() {});
  }

  public void close() {
    zk.close();
  }
}
