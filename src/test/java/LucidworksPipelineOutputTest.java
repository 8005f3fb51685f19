/*
 * Tests LucidworksPipelineOutput against an in-process ZooKeeper server, with IndexPipelineService
 * registered there or with a lambda client given to the constructor. Each test captures System.out
 * and checks the output's report lines, such as __http_response_status=ok and __error=, as plain
 * text. The tests cover batching by buffer size, a failed batch being dropped, pid file writing,
 * the shutdown hook in a killed child JVM, and close waiting for a flush that is already running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lucidworks.apollo.client.resources.IndexPipelineClientResource;
import com.lucidworks.apollo.common.pipeline.PipelineDocument;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LucidworksPipelineOutputTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Kept so tearDown can restore the real standard output; otherwise later tests would keep
   * printing into this buffer.
   */
  private final PrintStream stdout = System.out;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private TestingServer zk;

  @Before
  public void setUp() throws Exception {
    zk = new TestingServer();
    // Autoflush makes each println reach the buffer at once, so a check made right after a send
    // sees it.
    System.setOut(new PrintStream(out, true));
  }

  @After
  public void tearDown() throws Exception {
    System.setOut(stdout);
    zk.close();
  }

  /**
   * IndexPipelineService.COLLECTIONS is static and outlives each test, so every test uses its own
   * collection name to avoid seeing another test's documents.
   */
  private LucidworksPipelineOutput start(String collection, int bufferSize) throws Exception {
    LucidworksPipelineOutput output = new LucidworksPipelineOutput();
    output.init(zk.getConnectString(), "default", collection, bufferSize, "ds1", null, null, false);
    return output;
  }

  private static Map<String,Object> document(String id) {
    return Collections.<String,Object>singletonMap("id", id);
  }

  @Test
  public void sendsFullBatchesAndTheRestOnClose() throws Exception {
    IndexPipelineService.main(new String[] {zk.getConnectString()});
    // With a buffer of 2, the first document leaves the collection absent, the second sends both,
    // and the third waits for close.
    LucidworksPipelineOutput output = start("batches", 2);
    output.sendDocument(document("1"));
    assertNull(IndexPipelineService.COLLECTIONS.get("batches"));
    output.sendDocument(document("2"));
    List<PipelineDocument> taken = IndexPipelineService.COLLECTIONS.get("batches");
    assertEquals(2, taken.size());
    // Each field holds a list because PipelineDocument.addField appends values, so the id "2"
    // reads back as ["2"].
    assertEquals(List.of("2"), taken.get(1).getFields().get("id"));
    assertEquals(List.of("ds1"), taken.get(1).getFields().get(LucidworksPipelineOutput.DATASOURCE_FIELD));
    assertTrue(out.toString().contains("__http_response_status=ok"));
    assertTrue(out.toString().contains("__docs_indexed=2"));
    output.sendDocument(document("3"));
    assertEquals(2, taken.size());
    output.close();
    assertEquals(List.of("3"), taken.get(2).getFields().get("id"));
  }

  @Test
  public void failedBatchIsReportedAndDropped() throws Exception {
    // No service is registered yet, so the first one-document batch fails. The later checks show
    // that only "sent" arrives, so "lost" was not kept for a retry.
    LucidworksPipelineOutput output = start("failures", 1);
    output.sendDocument(document("lost"));
    assertTrue(out.toString().contains("__error="));
    assertFalse(out.toString().contains("__http_response_status"));
    IndexPipelineService.main(new String[] {zk.getConnectString()});
    output.sendDocument(document("sent"));
    List<PipelineDocument> taken = IndexPipelineService.COLLECTIONS.get("failures");
    assertEquals(1, taken.size());
    assertEquals(List.of("sent"), taken.get(0).getFields().get("id"));
    output.close();
  }

  @Test
  public void writesPidFileThroughSigar() throws Exception {
    File pids = folder.newFolder();
    // Returns the documents it is given, so neither ZooKeeper nor HTTP is needed and zkConnect can
    // be null.
    IndexPipelineClientResource client = (p, c, f1, f2, f3, o1, o2, o3, documents, o4) -> documents;
    new LucidworksPipelineOutput(client).init(null, "default", "pids", 1, "missing", pids.getPath(), "/no/such/dir", true);
    assertTrue(out.toString().contains("__error=Sigar libraries directory does not exist"));
    assertTrue(out.toString().contains("__response=Problem found creating pid file"));
    assertFalse(new File(pids, "missing.pid").exists());

    new LucidworksPipelineOutput(client).init(null, "default", "pids", 1, "ds1", pids.getPath(), "/usr/lib/jni", true);
    assertEquals("" + ProcessHandle.current().pid(), Files.readString(new File(pids, "ds1.pid").toPath()));
  }

  @Test
  public void shutDownHookSendsWaitingDocumentsWhenKilled() throws Exception {
    IndexPipelineService.main(new String[] {zk.getConnectString()});
    // Runs SendDocuments.java as a source program in a child JVM with a buffer of 10. Two
    // documents never fill a batch, so only the shutdown hook can send them.
    Process datasource = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "example/SendDocuments.java", zk.getConnectString(), "default",
            "killed", "10", "ds1", folder.getRoot().getPath(), "/usr/lib/jni", "false")
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    BufferedReader reader = new BufferedReader(new InputStreamReader(datasource.getInputStream()));
    // Waiting for this line makes sure the hook is attached before any input is written.
    assertEquals("Shut Down Hook Attached.", reader.readLine());
    Writer input = datasource.outputWriter();
    input.write("{\"id\":\"1\"}\n{\"id\":\"2\"}\n");
    input.flush();
    // Gives the child time to read both lines before destroy asks it to end.
    Thread.sleep(2000);
    datasource.destroy();
    datasource.waitFor();
    assertEquals(2, IndexPipelineService.COLLECTIONS.get("killed").size());
  }

  @Test
  public void hookCloseWaitsForAFlushInProgress() throws Exception {
    CountDownLatch release = new CountDownLatch(1);
    AtomicInteger calls = new AtomicInteger();
    // Counts calls and blocks until release, which holds a flush in progress.
    IndexPipelineClientResource client = (p, c, f1, f2, f3, o1, o2, o3, documents, o4) -> {
      calls.incrementAndGet();
      release.await();
      return documents;
    };
    LucidworksPipelineOutput output = new LucidworksPipelineOutput(client);
    output.init(null, "default", "hook", 1, "ds1", null, null, false);
    Thread datasource = new Thread(() -> output.sendDocument(document("1")));
    datasource.start();
    while (calls.get() == 0) Thread.sleep(10);
    Thread hook = new Thread(output::close);
    hook.start();
    while (hook.getState() != Thread.State.BLOCKED && calls.get() < 2) Thread.sleep(10);
    release.countDown();
    datasource.join();
    hook.join();
    // A count of 1 means close did not run its own flush while the first flush was still blocked.
    assertEquals(1, calls.get());
  }
}
