// A project without a main class: its image tasks fail
lazy val core = project.enablePlugins(AntsliftDockerPlugin)

lazy val app = (project in file("."))
  .dependsOn(core)
  .enablePlugins(AntsliftDockerPlugin)
  .settings(
    name := "app",
    version := "1.0",
    libraryDependencies += "org.slf4j" % "slf4j-api" % "2.0.16",
    antsliftDockerBaseImage := "mirror.example/library/eclipse-temurin:17",
    antsliftDockerAdditionalRunShellCommands := Seq("echo built")
  )
