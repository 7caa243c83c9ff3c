/*
 * Runs the sequence generator end to end by feeding scripted answers to standard input, capturing
 * what it prints, and then checking the ASOgen.dat file it writes. Class-level setup writes a
 * known 60-base gene into GENE_INPUT next to the compiled classes. Each test calls run with its
 * answers in prompt order and reads the file back through records. Record 0 holds the gene, and
 * each later record is the gene with one six-base ASO replaced by X, so the expected counts follow
 * from the first position, the last position and the step.
 */
package evdalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Drives sequence_generator.main with the typed answers on standard input. */
public class SequenceGeneratorTest {
    /**
     * The 60-base test gene. FIRST starts at index 4, LAST at 44, and END is the final six bases
     * from 54, so a step of 10 between FIRST and LAST gives (44-4)/10+1 = 5 ASOs.
     */
    static final String GENE = "GCTAAAGACAATTACATAACATACACGTCAGCACGAAACTTGTTGGCCCAGTGTGAATCG";
    static final String FIRST = GENE.substring(4, 10), LAST = GENE.substring(44, 50), END = GENE.substring(54);
    static Path dir;

    @Rule public Timeout timeout = Timeout.seconds(30);

    @BeforeClass public static void writeGene() throws Exception {
        // Takes the parent of the location the generator class was loaded from, which is where
        // these tests expect GENE_INPUT and ASOgen.dat to be.
        dir = Paths.get(sequence_generator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        Files.createDirectories(dir.resolve("GENE_INPUT"));
        Files.writeString(dir.resolve("GENE_INPUT/test_gene.txt"), GENE + "\n");
    }

    static String run(String... typed) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Each answer becomes one line, and the trailing newline lets the last answer be read as a
        // complete line.
        System.setIn(new ByteArrayInputStream((String.join("\n", typed) + "\n").getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(printed, true));
        try {
            sequence_generator.main(new String[0]);
        } finally {
            // Restored in finally so that a test expecting main to throw, such as with
            // EOFException, does not leave later tests using the swapped streams.
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString();
    }

    static List<String> records() throws Exception {
        try (DataInputStream dat = new DataInputStream(new FileInputStream(dir.resolve("ASOgen.dat").toFile()))) {
            // The header gives the ASO count and the shared record length. The loop runs count+1
            // times because the unmasked gene is stored first, and readChar takes two bytes per
            // char.
            int count = dat.readInt(), length = dat.readInt();
            List<String> records = new ArrayList<>();
            for (int r = 0; r <= count; r++) {
                StringBuilder record = new StringBuilder();
                for (int i = 0; i < length; i++) record.append(dat.readChar());
                records.add(record.toString());
            }
            // Checks that the file ends exactly after the last record.
            assertEquals(-1, dat.read());
            return records;
        }
    }

    /**
     * Builds the expected record for an ASO at index at; for example, masked(4) replaces bases 4
     * to 9.
     */
    static String masked(int at) {
        return GENE.substring(0, at) + "XXXXXX" + GENE.substring(at + 6);
    }

    @Test public void geneFromFile() throws Exception {
        String out = run("test_gene.txt", "10", FIRST, LAST, "Y");
        assertTrue(out.contains("Total Memory (MB): ") && out.contains("Max Memory (MB): "));
        assertTrue(out.contains("Length of sequence: 60\n" + GENE + "\n"));
        assertTrue(out.contains("File created successfully at: " + dir.resolve("ASOgen.dat")));
        // One gene record plus the five ASOs.
        assertEquals(6, records().size());
        // lower-case (soft-masked) stretch, split over two lines
        String lines = GENE.substring(0, 20) + GENE.substring(20, 30).toLowerCase() + "\n" + GENE.substring(30, 40).toLowerCase() + GENE.substring(40);
        Files.writeString(dir.resolve("GENE_INPUT/test_lines.txt"), lines + "\n");
        out = run("test_lines.txt", "10", FIRST, LAST, "Y");
        // The lower-case bases and the line break must come back as the upper-case gene on one
        // line.
        assertTrue(out.contains("Length of sequence: 60\n" + GENE + "\n"));
        assertEquals(GENE, records().get(0));
    }

    @Test public void pastedSequence() throws Exception {
        // DEBUG in place of a file name makes the generator ask for the sequence to be pasted on
        // the next line.
        String out = run("DEBUG", GENE, "10", FIRST, LAST, "Y");
        assertTrue(out.contains("Copy and paste sequence:"));
        assertEquals(GENE, records().get(0));
    }

    @Test public void stepRetriedUntilWholeNumber() throws Exception {
        // Both five and 0 are typed before the step of 10, and the five-ASO count shows the run
        // went on with 10.
        String out = run("test_gene.txt", "five", "0", "10", FIRST, LAST, "Y");
        assertTrue(out.contains("incorrect input recieved, please try again."));
        assertTrue(out.contains("5 ASOs will be generated"));
    }

    /**
     * Only the file name is typed, so standard input runs out at the step prompt and main is
     * expected to throw EOFException.
     */
    @Test(expected = EOFException.class) public void inputEndingAtStepStops() throws Exception {
        run("test_gene.txt");
    }

    @Test public void firstAsoNotInGeneRetried() throws Exception {
        // AAAAAA does not occur in the gene. After the answer A, FIRST in lower case is accepted,
        // so the search ignores case.
        String out = run("test_gene.txt", "10", "AAAAAA", "A", FIRST.toLowerCase(), LAST, "Y");
        assertTrue(out.contains("Could not find the sequence of the first ASO in your gene"));
        assertTrue(out.contains("5 ASOs will be generated"));
    }

    @Test public void lastAsoRetried() throws Exception {
        // The last ASO is tried as ACG (wrong length), then the gene's first six bases, then
        // TTTTTT (absent), then LAST, which is declined with N and given again. The confirmation
        // prompt therefore appears twice.
        String out = run("test_gene.txt", "10", FIRST, "ACG", "A", GENE.substring(0, 6), "A", "TTTTTT", "A", LAST, "N", LAST, "Y");
        assertTrue(out.contains("Mismatch in length between the first and last ASO"));
        assertTrue(out.contains("Could not find the sequence of the last ASO in your gene"));
        assertEquals(2, out.split("is this alright", -1).length - 1);
        assertEquals(6, records().size());
    }

    @Test public void datLayout() throws Exception {
        run("test_gene.txt", "10", FIRST, LAST, "Y");
        List<String> records = records();
        assertEquals(6, records.size());
        assertEquals(GENE, records.get(0));
        // Every ASO record keeps the gene's bases except for one run of six X.
        for (String record : records.subList(1, records.size())) assertTrue(record.matches("[ACGT]*X{6}[ACGT]*"));
    }

    @Test public void chunksJoinWholeAndTrim() throws Exception {
        BufferedReader reader = new BufferedReader(new StringReader("  ACGTAC\nGT \n"));
        // Leading and trailing spaces and the line break are dropped, and the eight bases come
        // back whole even though the second argument is 3.
        assertEquals("ACGTACGT", sequence_generator.readInputInChunks(reader, 3));
    }

    @Test public void walkEndingAtGeneEndMasksEachAso() throws Exception {
        // A step of 5 from index 4 to END at 54 gives (54-4)/5+1 = 11 ASOs, so there are 12
        // records. Record k masks index 4+(k-1)*5, and the last one ends at the end of the gene.
        run("test_gene.txt", "5", FIRST, END, "Y");
        List<String> records = records();
        assertEquals(12, records.size());
        for (int k = 1; k <= 11; k++) assertEquals(masked(4 + (k - 1) * 5), records.get(k));
    }

    @Test public void stepNotDividingNamesRealFinalAso() throws Exception {
        // Starting at 3 with a step of 5, positions run 3, 8, ..., 53. Index 54 is not reached
        // because 51 is not a multiple of 5, so the 11th and final ASO is at 53 rather than at
        // END.
        String out = run("test_gene.txt", "5", GENE.substring(3, 9), END, "Y");
        assertTrue(out.contains("11 ASOs will be generated, with a final ASO of " + GENE.substring(53, 59) + ","));
        assertEquals(masked(53), records().get(11));
    }
}
