package com.github.`spark-ds`

import java.io.File
import java.nio.file.Files
import org.junit.Assert._
import org.junit.Test
import registry.RegistryStub
import scala.sys.process._

class AntsliftReleaseIT {

  private val build = new SampleBuild("release-apps")
  private val author = Seq("NAME" -> "antslift", "EMAIL" -> "antslift@localhost")
    .flatMap { case (key, value) => Seq(s"GIT_AUTHOR_$key" -> value, s"GIT_COMMITTER_$key" -> value) }

  private def git(arguments: String*): Unit = Process("git" +: arguments, build.dir, author: _*).!!

  @Test def releasePushesTheImagesThatTheTestingTasksCheckAndDelete(): Unit = {
    // sbt-release commits, tags and pushes to the upstream branch
    val origin = new File(build.work, "origin.git").getPath
    git("init", "-q", "-b", "main")
    git("add", ".")
    git("commit", "-qm", "Sample build")
    git("init", "-q", "--bare", origin)
    git("remote", "add", "origin", origin)
    git("push", "-q", "-u", "origin", "main")
    // Downloads what the build needs, before the run in which only the registry's name resolves
    assertEquals(0, build.sbt(Nil)("test")._1)

    val hosts = new File(build.work, "hosts")
    Files.write(hosts.toPath, s"127.0.0.1 ${RegistryStub.Host}\n".getBytes("UTF-8"))
    val keyStore = RegistryStub.makeKeyStore(build.work)
    val registry = RegistryStub.start(keyStore, build.dockerStubHome)
    // The build stays at 1.2-SNAPSHOT, so the checks look for its release version, 1.2
    val (code, output) = try build.sbt(Seq(s"-Djdk.net.hosts.file=$hosts", s"-Djavax.net.ssl.trustStore=$keyStore",
      s"-Djavax.net.ssl.trustStorePassword=${RegistryStub.Password}"), author: _*)("deleteExistingReleases",
      "release with-defaults next-version 1.2-SNAPSHOT", "checkDockerReleasePushed", "deleteExistingReleases",
      "checkDockerReleasePushed")
    finally registry.stop(0)

    // The run goes on past the first check only when it passes; the check after the last delete fails
    assertEquals(Seq("404", "404", "204", "204"), "statusCode=(\\d+)".r.findAllMatchIn(output).map(_.group(1)).toSeq)
    val pushed = "docker push \\S+/spark-ds/(\\S+)".r.findAllMatchIn(output).map(_.group(1)).toSet
    assertEquals(Set("app1:1.2", "app1:latest", "app1:1.2-app-and-runtime",
      "app2:1.2", "app2:latest", "app2:1.2-app-and-runtime", "app2:1.2-app-only"), pushed)
    assertNotEquals(0, code)
    for (app <- Seq("app1", "app2"))
      assertTrue(output.contains(s"($app / checkDockerReleasePushed) Did not push version 1.2 to registry"))
  }
}
