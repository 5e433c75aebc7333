package app.game;

import java.util.Vector;

/**
 * The main quest and the three side quests. Each side quest step has a goal, an event and its
 * value, that report marks done; the player then turns the step in on the quest page.
 */
public final class QuestLog {
    /**
     * The entry of mainQuestTexts to show, or -1 for none.
     */
    public static int mainQuest = 0;
    /**
     * Per side quest and step, 1 once the step's goal is met.
     */
    public static int[][] steps;
    /**
     * Per side quest, the current step; steps[q].length once all are turned in.
     */
    public int[] progress = new int[3];
    /**
     * Per side quest and step: {event, value}.
     */
    private final int[][][] goals = new int[3][][];

    QuestLog() {
        Vector lines = GameCanvas.readLines("/data/quests.txt");
        steps = new int[3][];
        mainQuest = 0;
        for (int q = 0; q < 3; ++q) {
            String[] items = GameCanvas.split((String) lines.elementAt(q), '#');
            steps[q] = new int[items.length];
            this.goals[q] = new int[items.length][2];
            for (int p = 0; p < items.length; ++p) {
                String[] goal = GameCanvas.split(items[p], ' ');
                this.goals[q][p][0] = Integer.parseInt(goal[0]);
                this.goals[q][p][1] = Integer.parseInt(goal[1]);
            }
        }
    }

    /**
     * Event 0 is buying item value. Only the current step of a quest can be met.
     */
    public void report(int event, int value) {
        for (int q = 0; q < 3; ++q) {
            int p = this.progress[q];
            if (p < steps[q].length && this.goals[q][p][0] == event && this.goals[q][p][1] == value) {
                steps[q][p] = 1;
            }
        }
    }

    public void advance(int quest, int step, boolean turnIn) {
        this.progress[quest] = step + 1;
    }
}
