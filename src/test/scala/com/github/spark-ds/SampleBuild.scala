package com.github.`spark-ds`

import java.io.File
import java.nio.file.Files
import scala.sys.process._

/** A copy in target of a sample build under src/test/sbt, loading the packaged plugin jar, and sbt runs on it. */
class SampleBuild(name: String) {
  val dir = new File(s"target/it/$name").getAbsoluteFile
  /** Files of a test beside the build */
  val work = new File(dir.getParentFile, s"$name-work")
  val dockerStubHome = new File(work, "docker")
  Seq("rm", "-rf", dir.getPath, work.getPath).!!
  work.mkdirs()
  Seq("cp", "-r", s"src/test/sbt/$name", dir.getPath).!!
  write("project/build.properties", "sbt.version=1.10.7\n")
  write("project/plugins.sbt",
    s"""Compile / unmanagedJars += Attributed.blank(file("${sys.props("antslift.jar")}"))
       |addSbtPlugin("com.github.sbt" % "sbt-release" % "1.4.0")
       |""".stripMargin)

  def write(path: String, text: String): Unit = {
    val file = new File(dir, path)
    file.getParentFile.mkdirs()
    Files.write(file.toPath, text.getBytes("UTF-8"))
  }

  def read(file: File): String = new String(Files.readAllBytes(file.toPath), "UTF-8")

  /** Runs sbt with stubs/ first on PATH; returns its exit code and output. */
  def sbt(jvmOptions: Seq[String], env: (String, String)*)(commands: String*): (Int, String) = {
    val output = new StringBuilder
    val command = Seq(s"${sys.props("java.home")}/bin/java", "-Dsbt.log.noformat=true", "-Dsbt.server.autostart=false") ++
      jvmOptions ++ Seq("-jar", sys.props("sbt.launch.jar")) ++ commands
    val path = "PATH" -> s"${sys.props("antslift.stubs")}:${sys.env("PATH")}"
    val code = (Process(command, dir, env :+ path :+ ("DOCKER_STUB_HOME" -> dockerStubHome.getPath): _*) #<
      new File("/dev/null")).!(ProcessLogger { line => println(line); output.append(line).append('\n') })
    (code, output.toString)
  }
}
