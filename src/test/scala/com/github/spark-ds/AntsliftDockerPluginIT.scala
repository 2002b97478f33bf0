/*
 * Runs sbt once on the docker-app sample with docker stubbed, then checks which tags each Antslift
 * command produced and what Dockerfiles were built. The output is split per command on its success
 * line. The stub's files under dockerStubHome are compared with the Dockerfile text that
 * appDockerfile predicts.
 */
package com.github.`spark-ds`

import java.io.File
import org.junit.Assert._
import org.junit.Test

class AntsliftDockerPluginIT {

  private val build = new SampleBuild("docker-app")
  private val repository = "registry.example/sample-project/images/app"

  /**
   * A tag file holds an image id, trimmed before naming that image's folder.
   */
  private def dockerfileOf(tag: String): String = {
    val id = build.read(new File(build.dockerStubHome, s"tags/$repository/$tag")).trim
    build.read(new File(build.dockerStubHome, s"images/$id/Dockerfile"))
  }

  /**
   * libs and classes are the staging folders numbered by ADD position. With a RUN line the libs
   * ADD is instruction 4 and the class ADDs are 7 and 8; without it they shift down to 3, 6 and 7.
   */
  private def appDockerfile(from: String, run: String, libs: Int, classes: Int): String =
    s"""FROM $from
       |LABEL runtimeBaseImage="eclipse-temurin:17"
       |${run}WORKDIR /app
       |ADD $libs/scala-library.jar $libs/slf4j-api-2.0.16.jar /app/libs/
       |VOLUME ["/app/logs", "/tmp"]
       |ENTRYPOINT ["bash", "-c", "java -cp /app/internal/core:/app/internal/app:/app/antslift-libs/*:/app/libs/* $$JAVA_OPTS Main \\"$$@\\"", "--"]
       |ADD $classes/classes /app/internal/core/
       |ADD ${classes + 1}/classes /app/internal/app/
       |""".stripMargin

  @Test def imageTasksBuildTagAndPushTheImagesOfTheirTypes(): Unit = {
    val (code, output) = build.sbt(Nil)("antsliftReleaseDockerBuild", "antsliftReleaseDockerPush", "docker",
      "antsliftDockerAppAndJVM", "antsliftDockerAppOnly", "core/docker")

    // The output of each command ends with its "[success]" line; the last command fails
    val commands = output.split("\\[success\\] Total time").toSeq
    // Five success lines give six segments. The failing core/docker command leaves the trailing
    // one.
    val tagged = commands.map(part => s"Successfully tagged $repository:(\\S+)".r.findAllMatchIn(part).map(_.group(1)).toSet)
    val appAndJVM = Set("1.0", "latest", "1.0-app-and-runtime")
    assertEquals(Seq(appAndJVM + "1.0-app-only", Set(), Set("1.0", "latest"), appAndJVM, Set("1.0-app-only"), Set()), tagged)
    // Every built tag reached the stub registry, so the push command sent all four.
    assertEquals(appAndJVM + "1.0-app-only",
      new File(build.dockerStubHome, s"registry/$repository").list.toSet)
    assertTrue("docker packages the app", new File(build.dir, "target/app-1.0.jar").isFile)

    // The app-and-runtime image uses the mirrored base plus the RUN line, while app-only starts
    // from scratch without it.
    assertEquals(appDockerfile("mirror.example/library/eclipse-temurin:17", "RUN echo built\n", 4, 7), dockerfileOf("1.0"))
    assertEquals(appDockerfile("scratch", "", 3, 6), dockerfileOf("1.0-app-only"))
    // Segment 4 belongs to antsliftDockerAppOnly.
    assertTrue(commands(4).contains("[warn] Using 'antsliftDockerAdditionalRunShellCommands' with AppOnly docker images are unsupported."))

    assertNotEquals(0, code)
    assertTrue(commands.last.contains("(core / docker / dockerfile) Main class not found, but required."))
  }
}
