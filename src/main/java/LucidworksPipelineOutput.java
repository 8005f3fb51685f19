import com.lucidworks.apollo.client.ClientResourceFactory;
import com.lucidworks.apollo.client.resources.IndexPipelineClientResource;
import com.lucidworks.apollo.common.pipeline.PipelineDocument;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hyperic.sigar.Sigar;

public class LucidworksPipelineOutput {

  public static final String HTTP_RESPONSE_STATUS = "__http_response_status";
  public static final String RESPONSE = "__response";
  public static final String DOCS_INDEXED = "__docs_indexed";
  public static final String ERROR = "__error";
  public static final String STACKTRACE = "__stacktrace";
  public static final String DATASOURCE_FIELD = "_lw_data_source_s";
  public static final String EQUALS = "=";

  private String zkConnect;
  private String pipelineName;
  private String collectionName;
  private int bufferSize;
  private String datasourceId;
  private String pidsDir;
  private String sigarLibsDir;
  private boolean isWindows;
  private List<Map<String,Object>> buffer;
  private ClientResourceFactory factory;
  private IndexPipelineClientResource pipelineService;


  //*******************************************************************************************************************
  // CONSTRUCTORS
  //*******************************************************************************************************************

  public LucidworksPipelineOutput() {
  }

  public LucidworksPipelineOutput(IndexPipelineClientResource pipelineService) {
    this.pipelineService = pipelineService;
  }

  //*******************************************************************************************************************
  // CLASS METHODS
  //*******************************************************************************************************************

  /**
   * Initializes the output; on Windows it also stores the process ID, and it creates a pipeline client
   * if none was given.
   */
  public void init(String zkConnect, String pipelineName, String collectionName, int bufferSize, String datasourceId, String pidsDir, String sigarLibsDir, boolean isWindows) {
    this.zkConnect = zkConnect;
    this.pipelineName = pipelineName;
    this.collectionName = collectionName;
    this.bufferSize = bufferSize;
    this.datasourceId = datasourceId;
    this.pidsDir = pidsDir;
    this.sigarLibsDir = sigarLibsDir;
    this.isWindows = isWindows;
    // The pid file is only written on Windows; on other platforms the Sigar directory and the pids
    // directory are not used.
    if(isWindows) {
      storePid();
    }

    buffer = new ArrayList<Map<String,Object>>();

    // A client given to the constructor is kept, and factory stays null, so close() leaves that
    // client open.
    if(pipelineService == null) {
      // The factory is kept so close() can release it.
      factory = ClientResourceFactory.newRoundRobinClientFactory(this.zkConnect,"lucid");
      pipelineService = factory.newResource(IndexPipelineClientResource.class);
    }
  }

  /**
   * This method stores the process ID in a file using Sigar library (only used on Windows)
   */
  private void storePid() {
    FileWriter fileWriter = null;
    BufferedWriter bufferedWriter = null;
    String pid = null;
    Map<String,String> errorsMap = new HashMap<String, String>();
    Sigar sigar = null;
    try {
      File sigarLibs = new File(sigarLibsDir);
      if(!sigarLibs.exists()) {
        errorsMap.put(ERROR,"Sigar libraries directory does not exist");
        printMessage(errorsMap);
      }

      // If the directory does not exist, listFiles returns null and this loop throws a
      // NullPointerException, which the outer catch reports as a pid file problem.
      for(File currentLib : sigarLibs.listFiles()) {
        String absolutePath = currentLib.getAbsolutePath();
        System.out.println("Loading library: " + absolutePath);
        try {
          // Each file is loaded separately and a failure is only printed, so libraries for other
          // platforms in the same directory do not stop the rest from loading.
          System.load(absolutePath);
          System.out.println("Loaded library: " + absolutePath);
        } catch(Throwable t) {
          System.out.println(t.getMessage());
        }
      }

      File pidsDirectory = new File(pidsDir);
      pidsDirectory.mkdirs();
      sigar = new Sigar();
      // The pid is read only after the libraries above are loaded, since Sigar depends on its
      // native library.
      pid = "" + sigar.getPid();
      File pidFile = new File(pidsDirectory, datasourceId + ".pid");
      fileWriter = new FileWriter(pidFile);
      bufferedWriter = new BufferedWriter(fileWriter);
      bufferedWriter.write(pid);
    } catch (Throwable t) {
      errorsMap.put(RESPONSE, "Problem found creating pid file");
      errorsMap.put(ERROR, t.getMessage());
      errorsMap.put(STACKTRACE, traceToString(t));
    } finally {
      try {
        if (bufferedWriter != null) {
          bufferedWriter.close();
        }
        if (fileWriter != null) {
          fileWriter.close();
        }
        if (sigar != null) {
          sigar.close();
        }
      } catch (Throwable t) {
        errorsMap.put(RESPONSE, "Problem  closing streams");
        errorsMap.put(ERROR,t.getMessage());
        errorsMap.put(STACKTRACE, traceToString(t));
      }
    }
    // Printing runs after the finally block, so errors from both writing and closing are reported;
    // an empty map prints nothing.
    printMessage(errorsMap);
  }

  /**
   * A datasource can use this method to output the documents found after a crawl
   */
  public synchronized void sendDocument(Map<String,Object> data) {
    buffer.add(data);

    // Flushing happens once the buffer reaches bufferSize; with a bufferSize of 0 or 1 every
    // document is sent on its own, e.g. a bufferSize of 100 sends on the 100th call.
    if(buffer.size() >= bufferSize) {
      // Flush the buffer
      sendBuffer();
    }
  }

  /**
   * Flushes the buffer and closes the Lucidworks client
   */
  public synchronized void close() {
    // Flush the buffer
    if(buffer.size() > 0) sendBuffer();

    Map<String,String> response = new HashMap<String, String>();
    try {
      // Only a factory created in init is closed here.
      if (factory != null) {
        factory.close();
      }
    } catch (Throwable t) {
      response.put(RESPONSE, "Client NOT closed");
      response.put(ERROR,t.getMessage());
      response.put(STACKTRACE, traceToString(t));
    }
    printMessage(response);
  }

  /**
   * Send the contents of the buffer to Lucidworks and clears the buffer.
   */
  protected void sendBuffer() {
    Map<String,String> response = new HashMap<String, String>();
    List<PipelineDocument> documentsList = generateDocuments();
    try {
      // The batch goes out in one call; the fixed flags and null arguments are the same on every
      // flush.
      List<PipelineDocument> pipelineResponse = pipelineService.indexPipelineDocument(pipelineName,
              collectionName,
              false,
              false,
              true,
              null,
              null,
              null,
              documentsList,
              null);
      response.put(HTTP_RESPONSE_STATUS, "ok");
      response.put(RESPONSE, pipelineResponse != null ? pipelineResponse.toString() : "No response received");
      // DOCS_INDEXED is the number of documents in the response, and falls back to the buffer size
      // only when no response came back; this runs before the finally block empties the buffer, so
      // the count is still that of the batch just sent.
      response.put(DOCS_INDEXED, pipelineResponse != null ? "" + pipelineResponse.size(): "" + buffer.size());
    } catch (Throwable t) {
      response.put(ERROR, t.getMessage());
      response.put(STACKTRACE, traceToString(t));
    } finally {
      // The buffer is cleared even when indexing throws, so a failed batch is dropped rather than
      // retried and the buffer cannot grow past one batch.
      buffer.clear();
    }
    printMessage(response);
  }

  /**
   * Given the contents of the buffer it scans the buffer and converts each element into a PipelineDocument
   */
  protected List<PipelineDocument> generateDocuments() {
    List<PipelineDocument> response = new ArrayList<PipelineDocument>();
    for(Map<String,Object> currentMap : buffer) {
     response.add(mapToPipelineDocument(currentMap));
    }
    return response;
  }

  /**
   *
   * It converts a Map<String,Object> to a PipelineDocument. The keys of the original Map are converted to field names
   * in the PipelineDocument and the values are the values of the fields.
   */
  protected PipelineDocument mapToPipelineDocument(Map<String,Object> map) {
    PipelineDocument response = new PipelineDocument();
    for(Map.Entry<String,Object> currentEntry : map.entrySet()) {
      response.addField(currentEntry.getKey(), currentEntry.getValue());
    }

    // Added after the caller's fields, so a caller-supplied field with this name is joined by the
    // datasource id rather than replacing it.
    response.addField(DATASOURCE_FIELD, datasourceId);

    return response;
  }
  
  /**
   * Handy method to resolve a stacktrace
   */
  protected String traceToString(Throwable t) {
    StringWriter sw = null;
    PrintWriter pw = null;
    try {
      sw = new StringWriter();
      pw = new PrintWriter(sw);
      t.printStackTrace( pw );
      return sw.toString();
    } finally {
      try {
        if(sw != null) sw.close();
        if(pw != null) pw.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Calling this method attaches a shutdown hook in order close the LucidworksPipelineOuput and flush the messages if
   * the datasource is killed.
   */
  public void attachShutDownHook() {
    // The hook calls close() from another thread at JVM shutdown; close() and sendDocument() are
    // synchronized, so the hook waits for a flush in progress, and if close() was also called directly,
    // the buffer is empty by then and only the factory close is repeated.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        close();
      }
    });

    System.out.println("Shut Down Hook Attached.");
  }

  /**
   * Prints each entry of the map to standard output as key=value.
   */
  protected void printMessage(Map<String,String> map) {
    for(Map.Entry<String,String> entry : map.entrySet()) {
      System.out.println(entry.getKey() + EQUALS + entry.getValue());
    }
  }
}
