// Stand-in for the pinned-header list library's StringArrayAlphabetIndexer: a SectionIndexer
// over an already sorted array of names, one section per run of names with the same first letter.
package lb.library;

import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Locale;

public class StringArrayAlphabetIndexer implements SectionIndexer {

    /** One section: its title and the first position that belongs to it. */
    public static class AlphaBetSection {
        private final String name;
        private final int startPosition;

        AlphaBetSection(String name, int startPosition) {
            this.name = name;
            this.startPosition = startPosition;
        }

        public String getName() {
            return name;
        }
    }

    private final AlphaBetSection[] sections;
    private final int[] sectionOfPosition;

    /** Names whose first character is not a letter go to "#"; upperCase folds letters. */
    public StringArrayAlphabetIndexer(String[] names, boolean upperCase) {
        ArrayList<AlphaBetSection> list = new ArrayList<AlphaBetSection>();
        sectionOfPosition = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            String key = name == null || name.isEmpty() || !Character.isLetter(name.charAt(0))
                    ? "#" : name.substring(0, 1);
            if (upperCase) key = key.toUpperCase(Locale.getDefault());
            if (list.isEmpty() || !list.get(list.size() - 1).name.equals(key)) {
                list.add(new AlphaBetSection(key, i));
            }
            sectionOfPosition[i] = list.size() - 1;
        }
        sections = list.toArray(new AlphaBetSection[list.size()]);
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /** A section past the last one gives the position after the last name. */
    @Override
    public int getPositionForSection(int sectionIndex) {
        if (sectionIndex < 0) return 0;
        return sectionIndex < sections.length ? sections[sectionIndex].startPosition
                : sectionOfPosition.length;
    }

    @Override
    public int getSectionForPosition(int position) {
        if (sectionOfPosition.length == 0) return 0;
        return sectionOfPosition[Math.max(0, Math.min(position, sectionOfPosition.length - 1))];
    }
}
