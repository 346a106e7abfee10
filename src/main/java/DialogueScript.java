import java.io.DataInputStream;

public final class DialogueScript
{
  public static String healthRestoredText = "Your health is already full";
  // the names of the pickups of levels 0 to 4, one per pickup in load order
  public static String messagesHint[] = {"Healing herb", "Heart vessel", "Sling", "Moon relic", "Sun relic", "Gate home"};
  public static String messagesAction[] = {"Star relic", "Gate home"};
  public static String messagesFood[] = {};
  public static String messagesSkill[] = {};
  public static String messagesSample[] = {};
  private DataInputStream in;

  /**
   * A missing resource makes the first nextLine return null.
   */
  public DialogueScript(String path)
  {
    in = new DataInputStream(getClass().getResourceAsStream(path));
  }

  // the next line's strings, null after the last
  public final String[] nextLine()
  {
    try
    {
      // A record is a count byte, then that many UTF strings. End of stream, a read failure or a
      // negative count all close the stream and return null.
      String line[] = new String[in.readByte()];
      for(int i = 0; i < line.length; i++)
        line[i] = in.readUTF();
      return line;
    }
    catch(Exception exception)
    {
      try
      {
        in.close();
      }
      catch(Exception closing)
      {
        closing.printStackTrace();
      }
      return null;
    }
  }
}
