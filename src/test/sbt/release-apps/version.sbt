ThisBuild / version := "1.2-SNAPSHOT"
