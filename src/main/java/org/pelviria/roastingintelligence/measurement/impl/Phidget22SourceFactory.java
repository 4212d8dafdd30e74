/*
 * Checks that the native Phidget 22 library can be loaded before a Phidget source is used, and
 * explains how to install it when it cannot. setup loads the library through JNA and records the
 * outcome in a static flag shared by every subclass. Any load failure becomes a LinkageError
 * carrying platform-specific install instructions from createOsErrorMessage. After a successful
 * setup, getSetupWarnings reads the library's version text again, turns it into a comparable
 * version and warns when it is below a recommended minimum.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * The base for all {@link MeasurementSourceFactory} that require the Phidget 22 drivers.
 */
public abstract class Phidget22SourceFactory implements MeasurementSourceFactory
{
    private static final String OS_LINUX = "Ubuntu 22.04 LTS 64-bit";
    private static final String OS_LINUX_X86 = "Ubuntu 22.04 LTS 32-bit";
    private static final String OS_LINUX_ARM = "Raspbian Buster 32-bit (ARMv7)";
    private static final String OS_WINDOWS = "64-bit Windows";
    private static final String OS_WINDOWS_X86 = "32-bit Windows";
    private static final String OS_MAC_OS_X = "Mac OS X";

    private static final String URL_DEBIAN_REPO = "https://www.phidgets.com/debian/pool/main/libp";

    //@formatter:off
    private static final String URL_PHIDGET_LINUX =
        URL_DEBIAN_REPO + "/libphidget22/libphidget22_1.9.20220112-1+deb11_amd64.deb\n" +
        URL_DEBIAN_REPO + "/libphidget22java/libphidget22java_1.9.20220112-1+deb11_amd64.deb";
    /**
     * Like the 64-bit entry above, each Linux constant holds two package locations, the core
     * library and its Java binding. They are separated by a newline so the message shows them on
     * separate lines.
     */
    private static final String URL_PHIDGET_LINUX_X86 =
        URL_DEBIAN_REPO + "/libphidget22/libphidget22_1.9.20220112-1+deb11_i386.deb\n" +
        URL_DEBIAN_REPO + "/libphidget22java/libphidget22java_1.9.20220112-1+deb11_i386.deb";
    private static final String URL_PHIDGET_LINUX_ARM =
        URL_DEBIAN_REPO + "/libphidget22/libphidget22_1.9.20220112-1+deb11_armhf.deb\n" +
        URL_DEBIAN_REPO + "/libphidget22java/libphidget22java_1.9.20220112-1+deb11_armhf.deb";
    //@formatter:on

    private static final String URL_PHIDGET_WINDOWS = "https://www.phidgets.com/downloads/phidget22/libraries/windows/Phidget22-x64.exe";
    private static final String URL_PHIDGET_WINDOWS_X86 = "https://www.phidgets.com/downloads/phidget22/libraries/windows/Phidget22-x86.exe";
    private static final String URL_PHIDGET_MAC = "https://www.phidgets.com/downloads/phidget22/libraries/macos/Phidget22.dmg";
    private static final String URL_PHIDGET_DRIVERS = "https://www.phidgets.com/docs/Operating_System_Support";

    public static final String LINUX_INSTRUCTIONS = "For other distributions check out the Linux installation instructions: https://www.phidgets.com/docs/OS_-_Linux";

    private static final Log _log = LogFactory.getLog(Phidget22SourceFactory.class);

    /**
     * Null until setup runs, then true or false. Because it is static, one successful load
     * short-circuits setup for every factory subclass, while null or false makes setup try again.
     */
    private static Boolean phidget22LibraryFound;

    /**
     * Picks an OS label and download location from the OS family and os.arch, then appends hints.
     * On other systems it falls back to a generic label and the driver overview page. The text
     * ends both the setup error and the old-version warning.
     */
    protected String createOsErrorMessage()
    {
        String os = Messages.m_("your operating system");
        String url = URL_PHIDGET_DRIVERS;
        String hints = "";

        String arch = System.getProperty("os.arch");

        if (SystemUtils.IS_OS_WINDOWS)
        {
            // ProgramW6432 is defined on 64-bit Windows, so a 32-bit JVM there, whose os.arch
            // lacks "64", is still sent to the 64-bit installer.
            if (arch.contains("64") || System.getenv("ProgramW6432") != null)
            {
                os = OS_WINDOWS;
                url = URL_PHIDGET_WINDOWS;
            }
            else
            {
                os = OS_WINDOWS_X86;
                url = URL_PHIDGET_WINDOWS_X86;
            }
        }
        else if (SystemUtils.IS_OS_MAC_OSX)
        {
            os = OS_MAC_OS_X;
            url = URL_PHIDGET_MAC;
        }
        else if (SystemUtils.IS_OS_LINUX)
        {
            // ARM is tested before "64", so an arch string such as arm64 gets the ARM packages
            // rather than the x86 64-bit ones.
            if (arch.startsWith("arm"))
            {
                os = OS_LINUX_ARM;
                url = URL_PHIDGET_LINUX_ARM;
            }
            else if (arch.contains("64"))
            {
                os = OS_LINUX;
                url = URL_PHIDGET_LINUX;
            }
            else
            {
                os = OS_LINUX_X86;
                url = URL_PHIDGET_LINUX_X86;
            }
            hints = "\n" + LINUX_INSTRUCTIONS;
        }

        if (!SystemUtils.IS_OS_LINUX)
        {
            // add link to help on how to install the phidget driver
            hints += "\n" + Messages.m_("Find help on how to install the driver here: {0}",
                    "https://help.vendor.example/en/knowledge/how-to-install-the-phidget-driver");
        }

        return Messages.m_("Download and install the temperature sensor driver for {0}:\n{1}", os, url) + hints;
    }

    /**
     * Loads the native library named phidget22 through JNA on every call and asks it for its
     * version text. JNA throws UnsatisfiedLinkError when the library cannot be found, which is how
     * setup detects a missing driver.
     */
    String getPhidget22LibraryVersion()
    {
        final Phidget22Library phidget22Library = (Phidget22Library) Native.loadLibrary("phidget22",
                Phidget22Library.class);

        if (phidget22Library != null)
        {
            final PointerByReference pointerByReference = new PointerByReference();
            // The native call stores a pointer to a C string in the reference; its int result is
            // not checked.
            phidget22Library.Phidget_getLibraryVersion(pointerByReference);

            final Pointer pointer = pointerByReference.getValue();

            // Reads the NUL-terminated string that starts at offset 0 of that pointer.
            return pointer.getString(0l);
        }
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters()
    {
        return Collections.emptySet();
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception
    {
        // Only a successful load is cached, so a failure is retried on the next call.
        if (Boolean.TRUE.equals(phidget22LibraryFound))
        {
            return;
        }

        String libraryVersion = null;

        try
        {
            libraryVersion = getPhidget22LibraryVersion();
            phidget22LibraryFound = true;
            _log.info("Installed Phidget 22 driver version: " + libraryVersion);
        }
        catch (Throwable t)
        {
            // Throwable is caught because a missing native library surfaces as an Error, not an
            // Exception. The flag is set false before rethrowing, so getSetupWarnings skips the
            // version check.
            phidget22LibraryFound = false;
            // The cause's message is cut to 150 characters so the install instructions after it
            // stay readable; initCause keeps the original failure attached.
            final LinkageError linkageError = new LinkageError(Messages.m_("Error loading Phidget driver!") + "\n"
                    + StringUtils.abbreviate(t.getLocalizedMessage(), 150) + "\n\n" + createOsErrorMessage());
            linkageError.initCause(t);
            throw linkageError;
        }
    }

    @Override
    public List<String> getSetupWarnings()
    {
        List<String> warnings = new ArrayList<>();

        try
        {
            // The check runs only after a successful setup; with the flag null or false an empty
            // list is returned.
            if (phidget22LibraryFound != null && phidget22LibraryFound)
            {
                // The pattern below captures three things from the library's version text: a two-
                // or three-part version number, the month abbreviation with its day (one or two
                // spaces allow a padded day), and the year. Text that does not fit leaves version
                // null and produces no warning.
                Version version = null;

                //@formatter:off
                Pattern versionPattern = Pattern.compile(
                    "Phidget.* - Version (\\d.\\d(?:.\\d)?) - Built (\\w{3}\\s{1,2}\\d{1,2}) (\\d{4}) .*");
                //@formatter:on
                Matcher matcher = versionPattern.matcher(getPhidget22LibraryVersion());
                if (matcher.matches())
                {
                    DateFormat dateFormatUs = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
                    // Month-day and year are rejoined with a comma to fit the US medium date
                    // format. The date is then reformatted as eight yyyyMMdd digits and appended
                    // as the last component, so a library reporting 1.9 becomes 1.9.<yyyyMMdd>.
                    Date buildDate = dateFormatUs.parse(matcher.group(2) + ", " + matcher.group(3));
                    DateFormat dateFormatVersion = new SimpleDateFormat("yyyyMMdd");
                    String versionString = matcher.group(1) + "." + dateFormatVersion.format(buildDate);
                    version = new Version(versionString);
                }

                final Version recommendedVersion = new Version("1.7.20210706");
                if (version != null && version.compareTo(recommendedVersion) < 0)
                {
                    // Two warnings are added: the version comparison, then the same install
                    // instructions setup would show.
                    warnings.add(Messages.m_(
                            "The installed Phidgets driver ({0}) is older than the minimum recommended version ({1})!",
                            version, recommendedVersion));
                    warnings.add(createOsErrorMessage());
                }
            }
        }
        catch (Exception ex)
        {
            // A parse error, or a null version text failing in matcher, is only logged. The method
            // returns whatever warnings were added before the failure.
            _log.warn("Error checking Phidgets driver version", ex);
        }

        return warnings;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName();
    }

    /**
     * Special interface to the native Phidget library to get the driver version.
     */
    interface Phidget22Library extends Library
    {
        /**
         * JNA binds this method by name to the exported native function of the same name.
         */
        int Phidget_getLibraryVersion(PointerByReference pointerRef);
    }
}
