package iaik.pki.test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.Req;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on 127.0.0.1 (free port) that serves fixed bodies (CRLs, certificates) and
 * answers OCSP requests, and counts the requests per path. Unknown paths get 404.
 */
public class TestHttp {

  private final HttpServer server_;
  private final Map handlers_ = new HashMap();
  private final Map hits_ = new HashMap();
  private final List ocspHashes_ = new ArrayList();

  /**
   * Starts the server.
   */
  public TestHttp() throws IOException {
    server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server_.createContext("/", new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        HttpHandler h;
        synchronized (TestHttp.this) {
          Integer n = (Integer) hits_.get(path);
          hits_.put(path, new Integer(n == null ? 1 : n.intValue() + 1));
          h = (HttpHandler) handlers_.get(path);
        }
        if (h == null) {
          ex.sendResponseHeaders(404, -1);
          ex.close();
        } else {
          h.handle(ex);
        }
      }
    });
    server_.start();
  }

  /**
   * @param path a path, e.g. "/ca.crl" (raw, with any %XX escapes)
   * @return its http URL
   */
  public String url(String path) {
    return "http://127.0.0.1:" + server_.getAddress().getPort() + path;
  }

  /**
   * Serves body at path (or stops serving it, if null).
   */
  public synchronized void serve(String path, final byte[] body) {
    if (body == null) {
      handlers_.remove(path);
    } else {
      handlers_.put(path, new HttpHandler() {
        public void handle(HttpExchange ex) throws IOException {
          send(ex, "application/octet-stream", body);
        }
      });
    }
  }

  /**
   * Answers OCSP requests POSTed to path: each certificate id of the request gets the status
   * statusBySerial holds for its serial number (good if none), signed by signer.
   */
  public synchronized void serveOCSP(String path, final TestPKI.Entity signer,
    final Map statusBySerial) {
    handlers_.put(path, new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        try {
          Req[] reqs = new OCSPReq(readAll(ex.getRequestBody())).getRequestList();
          CertificateID[] ids = new CertificateID[reqs.length];
          CertificateStatus[] statuses = new CertificateStatus[reqs.length];
          for (int i = 0; i < reqs.length; i++) {
            ids[i] = reqs[i].getCertID();
            statuses[i] = (CertificateStatus) statusBySerial.get(ids[i].getSerialNumber());
            synchronized (TestHttp.this) {
              ocspHashes_.add(ids[i].getHashAlgOID().getId());
            }
          }
          send(ex, "application/ocsp-response", TestPKI.ocspResponse(signer, ids, statuses));
        } catch (Exception e) {
          ex.sendResponseHeaders(500, -1);
          ex.close();
        }
      }
    });
  }

  /**
   * @return the number of requests to path so far
   */
  public synchronized int hits(String path) {
    Integer n = (Integer) hits_.get(path);
    return n == null ? 0 : n.intValue();
  }

  /**
   * @return the OIDs of the hash algorithms of the certificate ids in the OCSP requests so far
   */
  public synchronized List ocspHashes() {
    return new ArrayList(ocspHashes_);
  }

  /**
   * Stops the server.
   */
  public void stop() {
    server_.stop(0);
  }

  private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(200, body.length);
    OutputStream out = ex.getResponseBody();
    out.write(body);
    out.close();
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0;) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }
}
