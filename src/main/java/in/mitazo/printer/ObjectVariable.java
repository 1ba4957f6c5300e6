/*
 * Serializable settings for one entry of a label object's Variables list, covering its data,
 * serial stepping, fixed length, sharing, database field, keyboard prompt and date-time options.
 * All fields are public defaults, and there is no logic.
 */
package in.mitazo.printer;

import java.io.Serializable;

public class ObjectVariable implements Serializable {
    public boolean enable = true;
    public int type = 0;//0-text
    public int id = 1;
    public int status = 0;
    public String sharename = "";//null,"" no share or a-z,A-Z,1-9,0
    public int sharetimes = 0;
    public String data = "0123456789";
    public int serialtype = 0;
    public int serialstep = 1;
    public int reserverd = 0;
    public int fixedlength = 0;
    public String serialchars = "0123456789";
    public int databasefield = 0;
    public String keyboardprompt = "";
    public int datetimetype = 0;
    public int datetimeoffset = 0;
}
