import gigahorse.{AuthScheme, Realm, Request}
import gigahorse.support.apachehttp.Gigahorse
import org.apache.ivy.util.url.CredentialsStore
import sbt.{Def, _}
import sbt.Keys._
import sbt.plugins.JvmPlugin
import sbtrelease.ReleasePlugin.autoImport.releaseVersion
import scala.concurrent.Await
import scala.concurrent.duration._

object AntsliftPluginInternalTestingForScriptedPlugin extends AutoPlugin {

  object autoImport {
    lazy val deleteExistingReleases = TaskKey[Unit]("deleteExistingReleases", "Delete the existing multi-project releases")
    lazy val checkDockerReleasePushed = TaskKey[Unit]("checkDockerReleasePushed", "Check and see if docker image was pushed")
  }

  import autoImport._

  override def requires: JvmPlugin.type = plugins.JvmPlugin

  override lazy val projectSettings: Seq[Def.Setting[_]] = Seq(

    /** Internal testing **/

    deleteExistingReleases := {
      val url: Request = Gigahorse.url(s"https://s01.oss.sonatype.org/content/groups/staging/com/github/spark-ds/${name.value}")
      val httpClient = Gigahorse.http(Gigahorse.config)
      ivySbt.value // setting Ivy up registers the build's credentials in Ivy's store
      val request: Request = addArtifactoryCredentials(url).delete
      // Blocks for at most 10 seconds; a timeout throws and fails the task, but any received
      // status, even an error, is only printed. The client is closed either way.
      val response = try Await.result(httpClient.processFull(request), 10.seconds) finally httpClient.close()
      println(s"statusCode=${response.status}")
    },

    checkDockerReleasePushed := {
      val url: Request = Gigahorse.url(s"https://s01.oss.sonatype.org/content/groups/staging/com/github/spark-ds/${name.value}/tags/list")
      val httpClient = Gigahorse.http(Gigahorse.config)
      ivySbt.value // setting Ivy up registers the build's credentials in Ivy's store
      val req = addArtifactoryCredentials(url)
      val expectedVersion = releaseVersion.value(version.value)
      println(s"version: $expectedVersion")
      // The quotes make this an exact tag match: for version 1.2 the search string is "1.2" with
      // its quotes, which does not match a listed "1.2.1".
      val expectedTagString = "\"" + expectedVersion + "\""
      println(s"tag: $expectedTagString")

      // Waits for the response, whatever its status, and fails the task when the tag is not listed
      val response = try Await.result(httpClient.processFull(req), 10.seconds) finally httpClient.close()
      val bodyText = Gigahorse.asString(response)
      if (!bodyText.contains(expectedTagString)) {
        println(s"response: $response")
        sys.error(s"Did not push version $expectedVersion to registry. Got $response")
      }
    }
  )

  private[this] def addArtifactoryCredentials(req: Request): Request = {
    // The realm and host here must both match how the credentials were registered in Ivy's store,
    // or no login is found.
    val creds = CredentialsStore.INSTANCE.getCredentials("Artifactory Realm", "s01.oss.sonatype.org")
    // Basic auth sends these credentials with every request.
    req.withAuth(Realm(creds.getUserName, creds.getPasswd).withScheme(AuthScheme.Basic))
  }
}
