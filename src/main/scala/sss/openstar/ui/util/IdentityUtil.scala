package sss.openstar.ui.util

object IdentityUtil {
  /**
    * Trims the user name, lowercases it and replaces spaces with _,
    * collapsing runs of spaces into a single _.
    * @param userName User name to clean
    * @return Clean user name
    */
  def clean(userName: String): String = {
      val noEndOrStartSpaces = userName.trim
      noEndOrStartSpaces.foldLeft(""){ (acc, e) =>
        // Drops a space that follows an underscore, so runs of spaces collapse; e.g. " Ann  Lee "
        // gives "ann_lee".
        if(e == ' ' && acc.nonEmpty && acc.last == '_') acc
        else if(e == ' ') acc + '_' else acc + e.toLower
      }
  }

}
