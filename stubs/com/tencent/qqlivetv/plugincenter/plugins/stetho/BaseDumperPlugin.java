// Stand-in for the app's plug-in centre API: a dumpapp plugin made of named commands, each run
// with the arguments after its name, and a usage text built from them.
package com.tencent.qqlivetv.plugincenter.plugins.stetho;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseDumperPlugin implements IDumperPlugin {
    public interface CommandHandler {
        void handle(CommandContext context) throws DumpException;
    }

    private static class Command {
        final CommandHandler handler;
        final List<StethoArg> args;
        final String description;

        Command(CommandHandler handler, List<StethoArg> args, String description) {
            this.handler = handler;
            this.args = args;
            this.description = description;
        }
    }

    private final Map<String, Command> mCommands = new LinkedHashMap<>();
    private final List<String> mExtraUsages = new ArrayList<>();

    protected void registerCommand(String name, CommandHandler handler, List<StethoArg> args, String description) {
        mCommands.put(name, new Command(handler, args, description));
    }

    protected void addExtraUsage(String usage) {
        mExtraUsages.add(usage);
    }

    @Override
    public void dump(DumperContext dumperContext) throws DumpException {
        PrintStream out = dumperContext.getStdout();
        List<String> args = dumperContext.getArgs();
        if (args.isEmpty()) {
            printUsage(out);
            return;
        }
        Command command = mCommands.get(args.get(0));
        if (command == null) {
            printUsage(out);
            throw new DumpException("Unknown command: " + args.get(0));
        }
        command.handler.handle(new CommandContext(dumperContext.getStdin(), out, args.subList(1, args.size())));
    }

    private void printUsage(PrintStream out) {
        out.println("Usage: dumpapp " + getName() + " <command> [arguments]");
        out.println("Commands:");
        for (Map.Entry<String, Command> entry : mCommands.entrySet()) {
            Command command = entry.getValue();
            StringBuilder line = new StringBuilder("  ").append(entry.getKey());
            for (StethoArg arg : command.args) {
                line.append(' ').append(arg);
            }
            out.println(line);
            out.println("      " + command.description);
            for (StethoArg arg : command.args) {
                out.println("      " + arg + ": " + arg.getDescription());
            }
        }
        for (String usage : mExtraUsages) {
            out.println(usage);
        }
    }
}
