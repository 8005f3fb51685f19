// What a datasource does with LucidworksPipelineOutput: one JSON object per line of standard input is sent.
// Arguments: zkConnect pipelineName collectionName bufferSize datasourceId pidsDir sigarLibsDir isWindows
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

public class SendDocuments {

  public static void main(String[] args) throws Exception {
    ObjectMapper json = new ObjectMapper();
    LucidworksPipelineOutput output = new LucidworksPipelineOutput();
    output.init(args[0], args[1], args[2], Integer.parseInt(args[3]), args[4], args[5], args[6],
            Boolean.parseBoolean(args[7]));
    // Attached before any input is read, so documents still buffered when the process is killed
    // are sent by the hook instead of lost.
    output.attachShutDownHook();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      output.sendDocument(json.readValue(line, Map.class));
    }
    // Sends the last batch, which can be smaller than bufferSize.
    output.close();
  }
}
