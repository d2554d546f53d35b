/*
 * Runs one direct PDF line anonymization against a fixed input PDF and a workspace under the
 * user's home directory. It derives the output path from the input and builds a config by passing
 * a synthesized argument array to Anon2Config.fromArgs. It then prints the input, the output and
 * the python deposit directory, calls process with default options, and prints the returned
 * report.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

import com.zalnetor.ws.servlet.api.anon2.Anon2Config;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingOptions;

import java.nio.file.Path;
import java.util.Date;

public final class Anon2DirectPdfLineAnonymizerMain {
    /**
     * The command-line args are never read, so switching input means editing this constant.
     */
    private static final Path PDF_IN = Path.of("C:\\tmp\\in\\ACTE DE CESSION.pdf");
    private static final Path WORKSPACE = Path.of(System.getProperty("user.home"),"example-workspace");

    /**
     * 20 * 60 * 1000 = 1,200,000 ms, which is 20 minutes; it is passed to the config as text
     * through Long.toString.
     */
    private static final long PYTHON_TIMEOUT_MS = 20 * 60 * 1000L;
    
    private Anon2DirectPdfLineAnonymizerMain() {
    }

    public static void main(String[] args) throws Exception {
        Path output = Anon2DirectPdfLineAnonymizer.buildOutputPath(PDF_IN);
        Anon2Config config  = Anon2Config.fromArgs(new String[]   {
            "--input-dir", WORKSPACE.resolve("anon2-in").toString(),
            "--output-dir", WORKSPACE.resolve("anon2-out").toString(),
            "--error-dir", WORKSPACE.resolve("anon2-error").toString(),
            "--work-dir", WORKSPACE.resolve("anon2-work").toString(),
            "--python-deposit-dir", WORKSPACE.resolve("anon2-python-deposit").toString(),
            "--archive-dir", WORKSPACE.resolve("anon2-archive").toString(),
            "--python-timeout-ms", Long.toString(PYTHON_TIMEOUT_MS),
            "--python-poll-ms","100"
        });
        
        System.out.println(new Date()+" Anon2DirectPdfLineAnonymizerMain Begin...");
        System.out.println("Direct PDF line anonymization input: " + PDF_IN);
        System.out.println("Direct PDF line anonymization output: " + output);
        System.out.println("Python watcher must already monitor: " + config.getPythonDepositDir());
        final Anon2DirectPdfLineAnonymizationReport report = Anon2DirectPdfLineAnonymizer.process(PDF_IN, output,
                config,
                Anon2ProcessingOptions.defaults());
        System.out.println(new Date()+" Anon2DirectPdfLineAnonymizerMain Begin...");
        System.out.println(report);
    }
}
