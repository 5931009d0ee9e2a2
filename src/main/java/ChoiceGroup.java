/**
 * Starts empty. getChoice casts, so every item must be a LinkItem.
 */
public final class ChoiceGroup extends ChoiceGroup2 {

    public ChoiceGroup(String s, int i, Style style)	{
        super(s, i, new String[0], null, style, false);
    }

    public final LinkItem getChoice(int i) {
        return (LinkItem)children.get(i);
    }

    public final String getKind()  { return "choicegroup"; }
}
