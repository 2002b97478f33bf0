package com.github.`spark-ds`

import sbt._
import sbt.Keys.thisProjectRef
import sbtrelease.ReleasePlugin
import sbtrelease.ReleasePlugin.autoImport._
import sbtrelease.ReleasePlugin.autoImport.ReleaseTransformations._

/**
  * Plugin to build and push the Docker images of a project as steps of the sbt-release `release`.
  */
object AntsliftReleasePlugin extends AutoPlugin {

  override def requires = ReleasePlugin

  override def trigger = allRequirements

  object autoImport {

    /**
      * Build the docker images of the project during the release
      */
    val antsliftReleaseDockerBuild = taskKey[Unit]("Build the docker images of the project during the release")

    /**
      * Push the docker images of the project during the release
      */
    val antsliftReleaseDockerPush = taskKey[Unit]("Push the docker images of the project during the release")
  }

  import autoImport._

  override lazy val projectSettings: Seq[Def.Setting[_]] = Seq(
    // Projects without AntsliftDockerPlugin have no image: both steps do nothing there
    antsliftReleaseDockerBuild := {},
    antsliftReleaseDockerPush := {},
    // The steps scope the keys to this project: an unscoped key would be run in the Global scope, where it has no value
    releaseProcess := Seq[ReleaseStep](
      checkSnapshotDependencies,
      inquireVersions,
      runClean,
      runTest,
      setReleaseVersion,
      commitReleaseVersion,
      tagRelease,
      releaseStepTaskAggregated(thisProjectRef.value / antsliftReleaseDockerBuild),
      publishArtifacts,
      releaseStepTaskAggregated(thisProjectRef.value / antsliftReleaseDockerPush),
      setNextVersion,
      commitNextVersion,
      pushChanges
    )
  )
}
