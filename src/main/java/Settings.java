import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Settings encapsulates the structure that is needed to hold the application settings*/
public final class Settings
{
    /** the version number of this settings object */
    public int version;

    /** the name of the user */
    private String name;

    /** password associated with the user */
    private String password;

    /** the gender of the user ("M", "F") */
    private String gender;

    /**
    Network help flag. Only stored from version 3 of this record
    schema on; earlier versions keep the default.
    */
    public boolean showNetworkHelp;
    
    /**
      * installation identifier, passed on to the create user task
      */
    public String installID;

    /**
      * set when a value changes, cleared when the settings are written
      * to a byte array.
      */
    public boolean dirty;

    /** Creates a new settings object with empty values. */
    public Settings()
    {
        // Version 0 is not handled by writeToStream, so toByteArray throws RecordException until
        // the version is set to 1–4 or fromByteArray runs.
        name = "";
        password = "";
        gender = "M";
        showNetworkHelp = true;
        installID = "";

        version = 0;
        dirty = false;
    }

    public final String getName()
    {
        if (null != name) { return name; }
        return "";
    }

    public final String getPassword()
    {
        if (null != password) { return password; }
        return "";
    }

    /**
     * A null or empty gender reads as "M".
     */
    private String getGender()
    {
        if (null == gender) { return "M"; }
        if (gender.equals("")) { return "M"; }
        return gender;
    }

    /**
     * Setters set dirty only on a real change, so setVersion(4) on a version-4 object leaves dirty
     * as it was.
     */
    public final void setVersion(int value)
    {
        if (version != value)
        {
            version = value;
            dirty = true;
        }
    }

    public final void setName(String value)
    {
        // A null value is stored as given; getName then returns "".
        if (null == name ? null != value : !name.equals(value))
        {
            name = value;
            dirty = true;
        }
    }

    public final void setPassword(String value)
    {
        if (null == password ? null != value : !password.equals(value))
        {
            password = value;
            dirty = true;
        }
    }

    public final void setGender(String value)
    {
        if (null == gender ? null != value : !gender.equals(value))
        {
            gender = value;
            dirty = true;
        }
    }

    public final void setShowNetworkHelp(boolean value)
    {
        if (showNetworkHelp != value)
        {
            showNetworkHelp = value;
            dirty = true;
        }
    }

    public final void setInstallID(String value)
    {
        if (!installID.equals(value))
        {
            installID = value;
            dirty = true;
        }
    }

    /** Creates a new settings object using specified values. */
    public Settings
        (
            String value_name,
            String value_password,
            String value_gender,
            boolean value_showNetworkHelp
        )
    {
        // Version 4 is the layout that writes every field.
        version = 4; //the current version ...
        name = value_name;
        password = value_password;
        gender = value_gender;
        showNetworkHelp = value_showNetworkHelp;
        installID = "";
        dirty = true;
    }

    private void readFromStream(DataInputStream input)
        throws IOException, RecordException
    {
        // The first int is the schema version and selects which fields follow. Field order here
        // must match writeToStream for each version. An unknown version throws before any field
        // changes.
        int value = input.readInt();
        switch (value)
        {
        case 1:
            //setup from version 1
            version = value;
            name = input.readUTF();
            password = input.readUTF();
            //gender keeps its default
            break;

        case 2:
            //setup from version 2
            version = value;
            name = input.readUTF();
            password = input.readUTF();
            gender = input.readUTF();
            //no user setting for the network help (leave true)
            break;

        case 3:
            //setup from version 3
            version = value;
            name = input.readUTF();
            password = input.readUTF();
            gender = input.readUTF();
            showNetworkHelp = input.readBoolean();
            //install ID not stored in this version (leave "")
            break;

        case 4:
            //setup from version 4
            version = value;
            name = input.readUTF();
            password = input.readUTF();
            gender = input.readUTF();
            showNetworkHelp = input.readBoolean();
            installID = input.readUTF();
            break;

        default:
            String message = "Settings.fromDataStream(); ";
            message += "Unsupported Version: [";
            message += value;
            message += "]";
            throw new RecordException(message);
        }
    }

    private void writeToStream(DataOutputStream output)
        throws IOException, RecordException
    {
        // Writes the layout of the current version. Version 1 drops gender and version 3 drops
        // installID.
        switch (version)
        {
        case 1:
            output.writeInt(version);
            // getName and getPassword substitute "" for null, which writeUTF could not write.
            output.writeUTF(getName());
            output.writeUTF(getPassword());
            break;

        case 2:
            output.writeInt(version);
            output.writeUTF(getName());
            output.writeUTF(getPassword());
            output.writeUTF(getGender());
            break;

        case 3:
            output.writeInt(version);
            output.writeUTF(getName());
            output.writeUTF(getPassword());
            output.writeUTF(getGender());
            output.writeBoolean(showNetworkHelp);
            //install ID not stored in this version
            break;

        case 4:
            //the current version
            output.writeInt(version);
            output.writeUTF(getName());
            output.writeUTF(getPassword());
            output.writeUTF(getGender());
            output.writeBoolean(showNetworkHelp);
            output.writeUTF(installID);
            break;

        default:
            String message = "Settings.toDataStream(); ";
            message += "Unsupported Version: [";
            message += version;
            message += "]";
            throw new RecordException(message);
        }
    }

    public final void fromByteArray(byte[] input)
        throws IOException, RecordException
    {
        ByteArrayInputStream bs;
        bs = new ByteArrayInputStream(input);

        DataInputStream ds;
        ds = new DataInputStream(bs);

        readFromStream(ds);
        ds.close();
        ds = null;
    }

    public final byte[] toByteArray()
        throws IOException, RecordException
    {
        ByteArrayOutputStream out;
        out = new ByteArrayOutputStream();

        DataOutputStream output;
        output = new DataOutputStream(out);

        writeToStream(output);
        output.close();
        output = null;

        // dirty is cleared as soon as the bytes are produced, whether or not the caller stores
        // them.
        dirty = false; //state has been persisted

        return out.toByteArray();
    }

    /** Returns a string describing this Settings. */
    public final String toString()
    {
        return "Settings: " +
            "version=" + version + "; " +
            "name=" + getName() + "; " +
            "password=" + getPassword() + "; " +
            "gender=" + getGender() + "; " +
            "showNetworkHelp=" + showNetworkHelp + "; " +
            "installID=" + installID;
    }
}
