// A plain stand-in for the index pipeline service, a server that can't be had here: an HTTP server on localhost
// that registers its base URL in ZooKeeper under /lucid, keeps the documents posted to it per collection and
// answers with them. Usage: IndexPipelineService <zkConnect>
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lucidworks.apollo.common.pipeline.PipelineDocument;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.CreateMode;

public class IndexPipelineService {

  /** The documents taken, per collection. */
  public static final Map<String,List<PipelineDocument>> COLLECTIONS = new ConcurrentHashMap<>();

  private static final ObjectMapper JSON = new ObjectMapper();

  public static void main(String[] args) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/index-pipelines/", exchange -> {
      // The path is /index-pipelines/<pipeline>/collections/<collection>/index
      String[] path = exchange.getRequestURI().getPath().split("/");
      List<PipelineDocument> documents = JSON.readValue(exchange.getRequestBody(),
              new TypeReference<List<PipelineDocument>>() {});
      COLLECTIONS.computeIfAbsent(path[4], key -> new CopyOnWriteArrayList<>()).addAll(documents);
      System.out.println("Took " + documents.size() + " documents into collection " + path[4] + " through pipeline "
              + path[2] + ": " + documents);
      byte[] body = JSON.writeValueAsBytes(documents);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();

    // The ephemeral node goes away with this process, so clients stop finding it when it ends.
    String base = "http://localhost:" + server.getAddress().getPort();
    CuratorFramework zk = CuratorFrameworkFactory.newClient(args[0], new RetryNTimes(3, 1000));
    zk.start();
    zk.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL_SEQUENTIAL)
        .forPath("/lucid/instance-", base.getBytes(StandardCharsets.UTF_8));
    System.out.println("Index pipeline service stand-in at " + base + ", registered in ZooKeeper under /lucid");
  }
}
