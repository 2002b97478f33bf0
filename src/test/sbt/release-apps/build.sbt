lazy val releaseSettings = Seq(
  publishTo := Some(Resolver.file("releases", (ThisBuild / baseDirectory).value / "published")),
  credentials += Credentials("Artifactory Realm", "s01.oss.sonatype.org", "deployer", "deployer-password")
)

lazy val dockerApp = releaseSettings ++ Seq(
  antsliftDockerNamespace := "s01.oss.sonatype.org/content/groups/staging/com/github/spark-ds"
)

lazy val root = (project in file(".")).aggregate(app1, app2).settings(releaseSettings)

lazy val app1 = project
  .enablePlugins(AntsliftDockerPlugin, AntsliftPluginInternalTestingForScriptedPlugin)
  .settings(dockerApp, antsliftDockerImageTypes := AntsliftDockerImageTypes.AppWithJVM)

lazy val app2 = project
  .enablePlugins(AntsliftDockerPlugin, AntsliftPluginInternalTestingForScriptedPlugin)
  .settings(dockerApp)
