#!/usr/bin/env bash
# Launcher made by the build_scripts goal from build/template.sh: starts ${command.class}.

if [ -z "${${home.env.var}}" ]; then
  echo "Please set the environment variable ${home.env.var} to the install directory (the one holding lib/)." >&2
  exit 1
fi

# The running Java must be at least ${java.major.version}.${java.minor.version}
JAVA_VERSION=$(java -version 2>&1 | awk -F '"' '/version/ {print $2; exit}')
JAVA_MAJOR=$(echo "$JAVA_VERSION" | cut -d. -f1)
JAVA_MINOR=$(echo "$JAVA_VERSION" | cut -d. -f2 | sed 's/[^0-9].*//')
if [ -z "$JAVA_MAJOR" ] || [ "$JAVA_MAJOR" -lt ${java.major.version} ] || \
   { [ "$JAVA_MAJOR" -eq ${java.major.version} ] && [ "${JAVA_MINOR:-0}" -lt ${java.minor.version} ]; }; then
  echo "Java ${java.major.version}.${java.minor.version} or newer is needed; found: ${JAVA_VERSION:-none}" >&2
  exit 1
fi

${start.commands}

java ${jvm.opts} -cp "${${home.env.var}}/lib/*" edu.fenmeno.cli.CommandRunner ${command.class} "$@"
EXIT_CODE=$?

${end.commands}

exit $EXIT_CODE
