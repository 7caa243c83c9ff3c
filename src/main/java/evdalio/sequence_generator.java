package evdalio;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.file.Paths;

public class sequence_generator {
    public static String sequence;
    public static int asoLength;
    public static char[] seqArray;

    public static BufferedReader reader;
    public static String readInputInChunks(BufferedReader reader, int chunkSize) throws IOException {
        char[] buffer = new char[chunkSize];
        StringBuilder inputBuilder = new StringBuilder();
        int charsRead;

        while ((charsRead = reader.read(buffer, 0, chunkSize)) != -1) {
            inputBuilder.append(buffer, 0, charsRead);
        }

        // All whitespace goes, so a gene file split over several lines reads as one sequence.
        return inputBuilder.toString().replaceAll("\\s", "");
    }
    public static void main (String arg[]) throws URISyntaxException, IOException{
        // Get the Java runtime
        Runtime runtime = Runtime.getRuntime();

        int mb = 1024 * 1024; // Megabyte

        // Print total memory
        System.out.println("Total Memory (MB): " + runtime.totalMemory() / mb);

        // Print free memory
        System.out.println("Free Memory (MB): " + runtime.freeMemory() / mb);

        // Print used memory
        System.out.println("Used Memory (MB): " + (runtime.totalMemory() - runtime.freeMemory()) / mb);

        // Print maximum available memory
        System.out.println("Max Memory (MB): " + runtime.maxMemory() / mb);
        System.out.print("What is the name of your gene input file? (no spaces)");
        // One reader serves every answer, so none is lost to another reader's buffer.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String fileName = in.readLine().trim();
        System.out.println(fileName);
        if(!fileName.equals("DEBUG")){
            System.out.println("true");
            // Gene files are read from GENE_INPUT next to the directory or jar this class was
            // loaded from.
            String programDir= Paths.get(sequence_generator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().toString();
            File seqInput = new File(programDir,  "GENE_INPUT" + File.separator + fileName);

            reader = new BufferedReader(new FileReader(seqInput));
            sequence = readInputInChunks(reader, 1024).toUpperCase();
            reader.close();
            seqArray = sequence.toCharArray();
        }else{
            System.out.println("Copy and paste sequence:");
            // readLine stops at a line break, so a pasted sequence must be on one line, with no
            // spaces.
            sequence = in.readLine().trim().toUpperCase();
            seqArray = sequence.toCharArray();
        }



        System.out.println("Length of sequence: " + sequence.length());

        System.out.println(sequence);
        int startInd = 0;
        boolean valid= false;
        int stepLength = 0;

        reader = in;
        while (!valid) { // will run until correct input is recieved in the correct format.
            System.out.print("How many nucleotides do you want the walk to advance each ASO?: ");

            try {

                String stepInput = reader.readLine();
                if(stepInput==null) throw new EOFException("No step length was given.");
                stepLength = Integer.parseInt(stepInput);
                if(stepLength<1) throw new NumberFormatException(); // a step must move the walk on
                valid = true;
            } catch (NumberFormatException e) {
                // If the input is not an integer, catch the exception and ask for input again
                System.out.println("incorrect input recieved, please try again.");
            }
        }
        boolean startFound=false;
        while(!startFound){// will check and loop until the first aso sequence entered is found, and can be used a a starting index
            System.out.print("What is the sequence of your first ASO in the walk?: ");
            String firstASO= reader.readLine().toUpperCase();
            asoLength = firstASO.length();
            // indexOf returns only the first occurrence, so a repeated ASO always starts the walk
            // at its earliest match.
            startInd = sequence.indexOf(firstASO);
            if(startInd==-1){
                System.out.print("Could not find the sequence of the first ASO in your gene, either: \nA: Pick a new ASO to search for.\nB: Exit from the program to pick a new gene.");
                String aOrB = reader.readLine().toUpperCase();
                switch (aOrB) {
                    case "A":
                        break;
                    default:
                        System.exit(0);
                }
            } else {
                startFound=true;
            }
        }
        boolean restart=true;
        int numAso= 0;
        while (restart){
            System.out.print("What is the sequence of the last aso you want in your walk?(final result may be off due to mismatch in step length and requested ASO position): ");
            String lastAso= reader.readLine().toUpperCase();
            // The last ASO must match the first ASO's length, because every mask and the final-ASO
            // readout use that one length.
            if(lastAso.length()!=asoLength){
                System.out.print("Mismatch in length between the first and last ASO, either: \nA: Pick a new last ASO to search for.\nB: Exit from the program to pick a new gene.");
                String aOrB = reader.readLine().toUpperCase();
                switch (aOrB) {
                    case "A":
                        continue;
                    default:
                        System.exit(0);
                }
            }
            int endInd=sequence.indexOf(lastAso, startInd); // the walk only runs forward from the first ASO
            if(endInd==-1){
                System.out.println("Could not find the sequence of the last ASO in your gene after the first ASO, either: \nA: Pick a new ASO to search for.\nB: Exit from the program to pick a new gene.");
                String aOrB = reader.readLine().toUpperCase();
                switch (aOrB) {
                    case "A":
                        continue;
                    default:
                        System.exit(0);
                }
            }
            // Integer division drops any remainder. For start 10, end 35 and step 10 this gives
            // 25/10+1 = 3, so the walk stops short of the requested last ASO.
            numAso=(endInd-startInd)/stepLength+1;
            String lastAsoReal="";
            for(int i = 0; i<asoLength;i++){
                lastAsoReal+=seqArray[startInd+(numAso-1)*stepLength+i];
            }
            System.out.print(numAso+" ASOs will be generated, with a final ASO of "+lastAsoReal+", is this alright? (Y/N): ");
            if(reader.readLine().toUpperCase().equals("Y")){
                restart=false;
            }
        }
        String programDir= Paths.get(sequence_generator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().toString();
        // .getParent in the above call gives the directory containing the running program

        File outputFile = new File(programDir, "ASOgen.dat");
        // The file holds an int ASO count, an int gene length, then numAso+1 records of that many
        // chars, each written by writeChar as two big-endian bytes. A 100-char gene with 3 ASOs
        // gives 8 + 4*200 = 808 bytes.
        try (DataOutputStream dat= new DataOutputStream(new FileOutputStream(outputFile))) {
            //outputs an integer stating number of ASOs
            // as well as an integer stating how long the gene is, plus the gene sequence.

            dat.writeInt(numAso);
            System.out.println(numAso);
            dat.writeInt(sequence.length());
            System.out.println(sequence.length());
            // The loop runs numAso+1 times because record 0 is the unmasked gene and only records
            // after it carry an 'X' mask.
            for( int i=0;i<=numAso;i++){
                // Each record masks a fresh copy, so only one ASO's span is 'X' per record and
                // masks never pile up.
                char[] record = seqArray.clone();
                if(i>0){
                    for(int j =startInd;j<startInd+asoLength;j++){
                        record[j]='X';
                    } //replaces the nucleotides of the previous ASO's position if it is not the initial gene
                    // startInd moves on only after a masked record, so record i masks the i-th ASO,
                    // at the first ASO's index plus (i-1)*stepLength.
                    startInd+=stepLength;
                }
                for(char c: record){
                    dat.writeChar(c);
                    System.out.print(c);
                }
                System.out.println();
            }

            System.out.println("File created successfully at: " + outputFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
