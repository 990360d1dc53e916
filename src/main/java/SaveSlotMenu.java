import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SaveSlotMenu extends MenuView
{
    private static final boolean COMMAND_LIST = false;
    boolean saveMode;         // Set while the save list is shown instead of the command list.
    int lastIndex;           // Save row selected before switching to the command list.
    final static String BACK_LABEL = Strings.text[8];
    final static String DELETE_LABEL = Strings.text[83];
    final static String LOAD_LABEL = Strings.text[3];
    final static String RETURN_LABEL = Strings.text[15];
    final static String MENU_LABEL = Strings.text[81];
    boolean empty;             // Set when no save entries are available.
    String[] names;                  // Names displayed for each save entry.
    byte[][] saves;                  // Raw save data loaded from the selected source.
    GameScreen gameState;               // Game screen that receives the loaded save.
    MainMenu parent;                 // Screen shown when leaving this menu.
    boolean useRecordStore;        // Chooses RMS storage instead of bundled resource saves.
    private byte[][] cache;         // Cached bundled save data for resource-based saves.

    SaveSlotMenu(AppCanvas host, MainMenu parent, GameScreen gameState)
    {
        super(host);
        // saveMode equal to COMMAND_LIST means the command list; !COMMAND_LIST the save list.
        saveMode = !COMMAND_LIST;
        lastIndex = 0;
        empty = false;
        useRecordStore = false;
        this.gameState = gameState;
        this.parent = parent;
    }

    public final void setUseRecordStore(boolean useRecordStore)
    {
        this.useRecordStore = useRecordStore;
    }

    public final void reset()
    {
        rebuild(!COMMAND_LIST);
        super.reset();
    }

    protected final void onBack()
    {
        // In the command list, back runs the highlighted command. In the save list, it leaves when
        // nothing can be loaded and otherwise opens the command list.
        if (saveMode == COMMAND_LIST)
        {
            handleCommand(super.row);
        }
        else if (empty)
        {
            goBack();
        }
        else
        {
            rebuild(COMMAND_LIST);
        }
    }

    /**
     * Handles confirm and selection commands for the active screen.
     */
    protected final void onEnter()
    {
        if (saveMode == COMMAND_LIST)
        {
            rebuild(!COMMAND_LIST);
        }
        else if (!empty)
        {
            goBack();
        }
    }

    public final void onSelect(int objectIndex)
    {
        // Clears the activation so that one press acts only once.
        selected = false;

        if (saveMode == COMMAND_LIST)
        {
            handleCommand(objectIndex);
        }
        else
        {
            loadSave(objectIndex);
        }
    }

    private void goBack()
    {
        host.setScreen(parent);
    }

    private static boolean sameText(String a, String b)
    {
        return a.toLowerCase().equals(b.toLowerCase());
    }

    private void handleCommand(int row)
    {
        // Items are BitmapText, whose text is lower-cased during layout, so labels must be
        // compared without regard to case.
        String cmd = super.items[row].toString();

        if (sameText(cmd, BACK_LABEL))
        {
            goBack();
        }
        else if (sameText(cmd, LOAD_LABEL))
        {
            loadSave(lastIndex);
        }
        else if (sameText(cmd, DELETE_LABEL))
        {
            deleteSave(lastIndex);
            rebuild(!COMMAND_LIST);
        }
    }

    private void deleteSave(int index)
    {
        // With no entries, the list holds only the placeholder row, so there is no record to delete.
        if (empty)
        {
            return;
        }

        RecordStorage.delete("Saved_Games", index);
        // Reloads so the list drops the deleted entry.
        loadSaves();
    }

    private void rebuild(boolean saveMode)
    {
        this.saveMode = saveMode;
        super.items = new Object[0];
        super.count = 0;
        totalHeight = 0;

        if (saveMode == COMMAND_LIST)
        {
            // Records the save row before row is zeroed for the command list. Load and Delete act
            // on that recorded row.
            lastIndex = super.row;
            super.row = 0;
            setSoftKeys(LOAD_LABEL, RETURN_LABEL);
            addText(LOAD_LABEL, 0);

            // Delete is offered only with record-store storage.
            if (useRecordStore)
            {
                addText(DELETE_LABEL, 0);
            }

            addText(BACK_LABEL, 0);
        }
        else
        {
            loadSaves();

            if (empty)
            {
                setSoftKeys(BACK_LABEL, null);
            }
            else
            {
                setSoftKeys(MENU_LABEL, BACK_LABEL);
            }
        }

        wake();
    }

    private void loadSave(int index)
    {
        // The empty check matters because names then holds only a placeholder with no matching
        // save data.
        if (!empty && index < names.length)
        {
            gameState.loadGame(saves[index]);
            SoundManager.pause();
            host.setScreen(gameState);
        }
    }

    private void loadSaves()
    {
        byte[][] saves;

        // The local array shadows the field. A null or zero-length result marks the menu empty.
        if ((saves = useRecordStore ? RecordStorage.loadAll("Saved_Games") : readSavesResource()) == null || saves.length == 0)
        {
            empty = true;
            // A single placeholder row keeps the list from having no rows.
            names = new String[]{Strings.text[10]};
        }
        else
        {
            names = new String[saves.length];
            this.saves = new byte[saves.length][];

            for (int i = 0; i < saves.length; i++)
            {
                try
                {
                    ByteArrayInputStream input = new ByteArrayInputStream(saves[i]);
                    DataInputStream dataInput = new DataInputStream(input);
                    String name;

                    // Each entry starts with a UTF name. A leading difficulty word is replaced by
                    // its localised string and the rest is kept, so "medium 3" becomes
                    // Strings.text[151] + " 3".
                    if ((name = dataInput.readUTF().toLowerCase()).startsWith("easy"))
                    {
                        name = Strings.text[150] + name.substring(4);
                    }
                    else if (name.startsWith("medium"))
                    {
                        name = Strings.text[151] + name.substring(6);
                    }
                    else if (name.startsWith("hard"))
                    {
                        name = Strings.text[152] + name.substring(4);
                    }

                    names[i] = name;
                    // Everything after the name is game data. available() on a byte-array stream
                    // gives exactly the bytes left.
                    this.saves[i] = new byte[dataInput.available()];
                    dataInput.readFully(this.saves[i]);
                    dataInput.close();
                }
                catch (IOException ex)
                {
					ex.printStackTrace();
                }
            }

            empty = false;
        }

        int i;
        super.items = new Object[0];
        super.count = 0;
        totalHeight = 0;

        for (i = 0; i < names.length; ++i)
        {
			addText(names[i], 0);
        }

        // Keeps row on an existing entry after the list shrinks.
        super.row = Math.min(super.row, super.count - 1);
    }

    private byte[][] readSavesResource()
    {
        if (cache != null)
        {
            return cache;
        }
        else
        {
            try
            {
                InputStream input = getClass().getResourceAsStream("/pos");
                DataInputStream dataInput;
                int count;
                // The resource holds an int count, then count int lengths, then each save's data
                // back to back.
                byte[][] saves = new byte[count = (dataInput = new DataInputStream(input)).readInt()][];

                for (int i = 0; i < count; i++)
                {
                    saves[i] = new byte[dataInput.readInt()];
                }

                for (int i = 0; i < count; i++)
                {
                    byte[] save;
                    int length = (save = saves[i]).length;
                    int offset = 0;

                    // read may return fewer bytes than asked, so it repeats until the save is
                    // filled.
                    do
                    {
                    } while ((offset += input.read(save, offset, length - offset)) < length);
                }

                input.close();
                // Cached so the resource is read only once.
                cache = saves;
                return saves;
            }
            catch (Exception ex)
            {
				ex.printStackTrace();
                return null;
            }
        }
    }
}
