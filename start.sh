#!/usr/bin/env bash
# Builds MultiKitPvP and the economy stand-in in stubs/, puts both in server/plugins/ and starts the
# CraftBukkit 1.8.8 server from server/, handing on the operator's options, for example:
#   ./start.sh --online-mode false --host 127.0.0.1 -p 25565
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:copy -Dartifact=com.github.azbh111:craftbukkit-1.8.8:R \
	-DoutputDirectory=server -Dmdep.stripVersion=true
mkdir -p server/plugins target/stubs
cp target/multikitpvp-*.jar server/plugins/MultiKitPvP.jar
javac -nowarn -cp server/craftbukkit-1.8.8.jar -d target/stubs stubs/EcoStandIn.java
jar cf server/plugins/EcoStandIn.jar -C target/stubs . -C stubs plugin.yml
cd server
exec java -cp craftbukkit-1.8.8.jar org.bukkit.craftbukkit.Main --nojline "$@"
