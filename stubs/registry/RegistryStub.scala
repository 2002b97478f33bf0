// Stand-in for the HTTPS staging registry that AntsliftPluginInternalTestingForScriptedPlugin calls
// (https://s01.oss.sonatype.org, which can't be had here). It serves what stubs/docker pushed under
// $DOCKER_STUB_HOME/registry/s01.oss.sonatype.org/: `GET <repository path>/tags/list` and `DELETE <path>`,
// behind a Basic challenge of realm "Artifactory Realm". Start it by hand, as root (port 443), with
// `java -cp target/test-classes:<scala-library jar> registry.RegistryStub [key store folder]`.
package registry

import com.sun.net.httpserver.{HttpExchange, HttpsConfigurator, HttpsServer}
import java.io.{File, FileInputStream}
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.{KeyManagerFactory, SSLContext}
import scala.sys.process._

object RegistryStub {
  val Host = "s01.oss.sonatype.org"
  val Password = "registry-stub"

  /** Makes, with keytool, a PKCS12 key store in dir holding a key pair for Host; also a trust store for its clients. */
  def makeKeyStore(dir: File): File = {
    val store = new File(dir, "registry.p12")
    store.delete()
    Seq("keytool", "-genkeypair", "-alias", "registry", "-keyalg", "RSA", "-validity", "2", "-dname", s"CN=$Host",
      "-ext", s"SAN=dns:$Host", "-storetype", "PKCS12", "-keystore", store.getPath, "-storepass", Password).!!
    store
  }

  def start(keyStore: File, dockerStubHome: File, port: Int = 443): HttpsServer = {
    val keys = KeyStore.getInstance("PKCS12")
    keys.load(new FileInputStream(keyStore), Password.toCharArray)
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keyManagers.init(keys, Password.toCharArray)
    val ssl = SSLContext.getInstance("TLS")
    ssl.init(keyManagers.getKeyManagers, null, null)
    val server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.setHttpsConfigurator(new HttpsConfigurator(ssl))
    server.createContext("/", (exchange: HttpExchange) => answer(exchange, new File(dockerStubHome, s"registry/$Host")))
    server.start()
    server
  }

  private def delete(file: File): Unit = {
    Option(file.listFiles).foreach(_.foreach(delete))
    file.delete()
  }

  private def answer(exchange: HttpExchange, root: File): Unit = {
    val path = exchange.getRequestURI.getPath.stripPrefix("/")
    val target = new File(root, path).getCanonicalFile
    val (status, body) =
      if (!Option(exchange.getRequestHeaders.getFirst("Authorization")).exists(_.startsWith("Basic "))) {
        exchange.getResponseHeaders.add("WWW-Authenticate", "Basic realm=\"Artifactory Realm\"")
        (401, "")
      } else if (!target.getPath.startsWith(root.getCanonicalPath + "/")) (404, "")
      else exchange.getRequestMethod match {
        case "GET" if path.endsWith("/tags/list") =>
          val repository = path.stripSuffix("/tags/list")
          val tags = Option(new File(root, repository).listFiles).toSeq.flatten.filter(_.isFile).map(_.getName).sorted
          if (tags.isEmpty) (404, "")
          else (200, tags.map("\"" + _ + "\"").mkString(s"""{"name":"$repository","tags":[""", ",", "]}"))
        case "DELETE" if target.exists =>
          delete(target)
          (204, "")
        case _ => (404, "")
      }
    val bytes = body.getBytes("UTF-8")
    exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  def main(args: Array[String]): Unit = {
    val dir = new File(args.headOption.getOrElse("target/registry-stub"))
    dir.mkdirs()
    val home = new File(sys.env.getOrElse("DOCKER_STUB_HOME", "/tmp/docker-stub"))
    val keyStore = makeKeyStore(dir)
    start(keyStore, home)
    println(s"Serving $home/registry/$Host on https://127.0.0.1:443; key store $keyStore, password $Password")
  }
}
