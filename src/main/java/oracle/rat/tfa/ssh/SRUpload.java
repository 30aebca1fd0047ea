/*
 * Sends one file to a service request with a single authenticated HTTP PUT and reports the outcome
 * as an int. The caller sets the public fields sr and fileToUpload before calling upload. The AHF
 * home given to the constructor locates the properties file that holds the base URL, while the
 * wallet is opened from the TFA home that Properties holds.
 */
package oracle.rat.tfa.ssh;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TFAWallet;

/**
 * Uploads a file to a support service request: an HTTP PUT of the file to
 * &lt;MOS_UPLOAD_URL&gt;/&lt;sr&gt;/&lt;file name&gt;, MOS_UPLOAD_URL being read from &lt;ahfHome&gt;/ahf.properties,
 * with the credentials mos.user and mos.password of the wallet in the TFA home.
 */
public class SRUpload {
  public String sr;
  public String fileToUpload;
  private String ahfHome;

  public SRUpload(String ahfHome) {
    this.ahfHome = ahfHome;
  }

  /**
   * 0 when the server took the file.
   */
  public int upload() {
    try {
      // A missing MOS_UPLOAD_URL ends the upload with 1 before the wallet is opened or any request
      // is made.
      String url = Properties.getAHFProperty(ahfHome, "MOS_UPLOAD_URL");
      if (url == null) {
        TFACLogger.logger.error("MOS Upload: MOS_UPLOAD_URL is not set in " + ahfHome + File.separator + "ahf.properties");
        return 1;
      }
      TFAWallet wallet = new TFAWallet(Properties.getTFAHome());
      String credentials = wallet.getProperty("mos.user") + ":" + wallet.getProperty("mos.password");
      File file = new File(fileToUpload);
      // Trailing slashes are stripped so exactly one slash joins the base URL to the path.
      // URLEncoder turns a space into '+', so each '+' is then replaced with %20 to fit a path
      // segment: sr "3-1 A" becomes "3-1%20A".
      HttpRequest request = HttpRequest.newBuilder(URI.create(url.replaceAll("/+$", "") + "/"
              + URLEncoder.encode(sr, StandardCharsets.UTF_8).replace("+", "%20") + "/" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8).replace("+", "%20")))
          .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
          .PUT(HttpRequest.BodyPublishers.ofFile(file.toPath()))
          .build();
      HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
      TFACLogger.logger.info("MOS Upload: " + file + " to SR " + sr + " : HTTP " + response.statusCode());
      // Any 2xx status maps to 0 and any other status is returned as it is, so a 401 returns 401.
      return response.statusCode() / 100 == 2 ? 0 : response.statusCode();
    } catch (Exception e) {
      // A missing file, a failed send and any other exception are logged with their stack and
      // reported as 1.
      TFACLogger.logger.error("MOS Upload: failed to upload " + fileToUpload + " : " + e.getMessage(), e);
      return 1;
    }
  }
}
