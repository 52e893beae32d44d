/*
 * First the old artwork of launcher versions before 67 is removed (LegacyArtCleanup67).
 * On Windows installs, a background thread copies the bundled icon into the install folder and
 * runs a hidden PowerShell script. The script sets that icon on matching desktop and Start-menu
 * shortcuts and renames the older shortcut name. A marker file is written only after the script
 * succeeds, so later launches skip the work.
 */
package org.melvazo.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

final class DesktopBranding {
  /**
   * Wraps a value as a PowerShell single-quoted literal, where a quote is escaped by doubling:
   * it's becomes 'it''s'.
   */
  static String quote(String value) { return "'" + value.replace("'", "''") + "'"; }

  static void refresh(Path root) {
    SingleClient155.require();
    LegacyArtCleanup67.run(root);
    var installPath = System.getProperty("ds.install");
    if (installPath == null || !System.getProperty("os.name").startsWith("Windows")) return;
    // A daemon thread never delays startup or keeps the JVM running at exit.
    var thread = new Thread(() -> {
      try {
        var install = Path.of(installPath).toAbsolutePath();
        var executable = install.getParent().resolve("TitanSwords & Sorcery.exe");
        var icon = install.resolve("client-icon.ico");
        var source = root.resolve("assets/classic/TitanSwords.ico");
        var marker = install.resolve("runtime/branding30.done");
        if (Files.exists(marker) || !Files.isRegularFile(executable)) return;
        Files.copy(source, icon, StandardCopyOption.REPLACE_EXISTING);
        // Only shortcuts whose target equals this executable are changed.
        var script = "$ErrorActionPreference='Stop'; $exe=" + quote(executable.toString())
            + "; $icon=" + quote(icon.toString())
            + "; $shell=New-Object -ComObject WScript.Shell; $dirs=@([Environment]::GetFolderPath('DesktopDirectory'),"
            + "(Join-Path ([Environment]::GetFolderPath('Programs')) 'TitanSwords & Sorcery'));"
            + " foreach($dir in $dirs){foreach($name in @('TitanSwords & Sorcery.lnk','MelvaZo.lnk')){$path=Join-Path $dir $name;"
            + " if(Test-Path -LiteralPath $path){$link=$shell.CreateShortcut($path);if($link.TargetPath -eq $exe){$link.IconLocation=$icon+',0';$link.Save();"
            + "if($name -eq 'MelvaZo.lnk'){Rename-Item -LiteralPath $path -NewName 'TitanSwords & Sorcery.lnk'}}}}}";
        // -EncodedCommand expects Base64 of UTF-16LE text, which avoids command-line quoting of
        // the paths.
        var encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        var process = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
            "-EncodedCommand", encoded)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // A timeout or non-zero exit leaves no marker, so the next launch tries again; an
        // overrunning process is killed.
        if (process.waitFor(20, TimeUnit.SECONDS) && process.exitValue() == 0) {
          Files.createDirectories(marker.getParent());
          Files.writeString(marker, "New Titan logo applied");
        } else {
          process.destroy();
        }
      } catch (Exception error) {
        System.err.println("Shortcut icon refresh will retry next launch: " + error.getClass().getSimpleName());
      }
    }, "desktop-branding");
    thread.setDaemon(true);
    thread.start();
  }
}
